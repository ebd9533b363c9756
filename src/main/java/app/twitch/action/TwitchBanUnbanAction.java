/*
 * Bans or unbans a Twitch user, who is named by login name or by id, with an optional reason. Four
 * stored values drive it: k2 chooses ban or unban, k3 chooses how k1 identifies the user, k1 holds
 * the identifier and kMSG holds the reason. The form built in createLabelPane writes each of these
 * back as the user edits it. execute fills placeholders in k1 and kMSG and, when k3 is 0, converts
 * a login name to an id through TwitchApi. It then calls banUser and turns any error status in the
 * JSON reply into a log line, or into a notification when a scope is missing.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchBanUnbanAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_BAN_UNBAN_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * The ids in these lists are the values stored in k3 and k2. For k3, 0 means login name and 1
     * means id; for k2, 0 means Ban and 1 means Unban.
     */
    private static ArrayList<ChoiceItem> userIdentifierOptions = new ArrayList<>();
    private static ArrayList<ChoiceItem> banOptions = new ArrayList<>();

    static {
        userIdentifierOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
        userIdentifierOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));
        banOptions.add(new ChoiceItem(0, "Ban"));
        banOptions.add(new ChoiceItem(1, "Unban"));
    }

    /**
     * Hold the reason label and its text input, which are assigned while the form is built.
     */
    private Label reasonLabel = null;
    private HBox messageBox = null;

    public TwitchBanUnbanAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Ban/Unban User");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_ban_unban_user"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("orderNr", 999);
        setProperty("link_ref", "twitch-ban-unban-user");

        setValue("k3", 0);
        setValue("k1", "");
        setValue("k2", 0);
        setValue("kMSG", "");
    }

    @Override
    public void execute(StringMap p) {
        String userIdentifier = StateManager.resolvePlaceholders((String) getValue2("k1"), p);
        int identifierMethod = (int) getValue2("k3");
        int action = (int) getValue2("k2");
        String reason = StateManager.resolvePlaceholders((String) this.getValue2("kMSG"), p);

        // Login names are lowercased before the lookup, so "SomeUser" and "someuser" resolve to
        // the same id. When k3 is 1, the text is passed on unchanged as an id.
        if (identifierMethod == 0) {
            // Get the user id from the username.
            userIdentifier = TwitchApi.getUserIdFromLogin(userIdentifier.toLowerCase());
        }

        // Zenden...
        String response = TwitchApi.banUser(userIdentifier, action == 0, reason);

        // A blank reply counts as nothing to report and produces no log entry.
        if (!response.isBlank()) {
            try {
                JSONObject responseJson = new JSONObject(response);

                // A reply without a status is read as 200 and reaches the silent default branch.
                // For example, {"status":403,"message":"x"} logs "You are not allowed: x".
                int status = responseJson.optInt("status", 200);
                String message = responseJson.optString("message", "");
                switch (status) {
                    case 400: // Bad Request
                        Logger.getInstance().logError("Twitch", "Ban/Unban user failed. Bad Request: " + message);
                        break;
                    case 401: // Unauthorized
                        // Only a 401 whose message names the banned-users scope raises the scope
                        // notification; any other 401 is logged as an error.
                        if (responseJson.getString("message").contains("moderator:manage:banned_users")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Ban/Unban user failed. " + message);
                        }
                        break;
                    case 403: // Forbidden
                        Logger.getInstance().logError("Twitch", "Ban/Unban user failed. You are not allowed: " + message);
                        break;
                    case 409: // Conflict
                        Logger.getInstance().logError("Twitch", "Ban/Unban user failed. Conflicting actions, please try again later.");
                        break;
                    case 429: // Too Many Requests
                        Logger.getInstance().logError("Twitch", "Ban/Unban user failed. Too Many requests! : " + message);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.getInstance().logError("Twitch", "Ban/Unban user failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is created once and cached in owner, and repeat calls return it unchanged.
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        this.owner.addComboBox(
                1,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k2"), banOptions),
                banOptions,
                v -> putValue("k2", ((ChoiceItem) v).getId()));

        this.owner.addComboBox(
                2,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k3"), userIdentifierOptions),
                userIdentifierOptions,
                v -> putValue("k3", ((ChoiceItem) v).getId()));

        this.owner.addTextInput(2, (String) this.getValue2("k1"), v -> putValue("k1", v));

        // The reason label and the reason input share row 2 with the identifier controls.
        this.reasonLabel = this.owner.addLabelWithFlag(2, Messages.getMessage("Twitch.timeout.lbl_reason"), true);
        this.messageBox = this.owner.addTextInput(2, (String) this.getValue2("kMSG"), v -> putValue("kMSG", v));

        this.owner.addLabelWithFlag(3, "", true);

        return this.owner;
    }
}
