/*
 * Grants or removes Twitch moderator status for a user named by login name or by id. The stored k2
 * chooses Mod or UnMod, k3 chooses whether k1 is a login name or an id, and k1 holds that
 * identifier; the form from createLabelPane edits all three. execute fills placeholders in k1 and,
 * when k3 is 0, converts a login name to an id. It then calls TwitchApi.addModerator, passing true
 * for Mod. A blank reply is logged as success; known error statuses are logged, or raise a
 * notification when a scope is missing.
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

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSetModAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_SET_MOD_STATUS_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Option ids are the values stored in k3 (0 login name, 1 id) and in k2 (0 Mod, 1 UnMod).
     */
    private static ArrayList<ChoiceItem> userIdentifierOptions = new ArrayList<>();
    private static ArrayList<ChoiceItem> modOptions = new ArrayList<>();

    static {
        userIdentifierOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
        userIdentifierOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));
        modOptions.add(new ChoiceItem(0, "Mod"));
        modOptions.add(new ChoiceItem(1, "UnMod"));
    }

    public TwitchSetModAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Set Mod User");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_set_mod_user"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-mod-user");

        setValue("k3", 0);
        setValue("k1", "");
        setValue("k2", 0);
    }

    @Override
    public void execute(StringMap p) {
        String userIdentifier = StateManager.resolvePlaceholders((String) getValue2("k1"), p);
        int identifierMethod = (int) getValue2("k3");
        int action = (int) getValue2("k2");

        // Lowercasing the login before the lookup makes it case-insensitive, so "ModUser" is
        // looked up as "moduser". When k3 is 1, the text goes through unchanged as an id.
        if (identifierMethod == 0) {
            // Get the user id from the username.
            userIdentifier = TwitchApi.getUserIdFromLogin(userIdentifier.toLowerCase());
        }

        // Zenden...
        String response = TwitchApi.addModerator(userIdentifier, action == 0);

        // A blank reply is the success signal here, and it is the only case that logs success.
        if (!response.isBlank()) {
            try {
                JSONObject responseJson = new JSONObject(response);

                // A missing status is read as 200. Only 400, 401, 422 and 429 produce a log line
                // or notification; every other status ends in the default branch with nothing
                // logged.
                int status = responseJson.optInt("status", 200);
                String message = responseJson.optString("message", "");
                switch (status) {
                    case 400: // Bad Request
                        Logger.getInstance().logError("Twitch", "Change MOD status failed. Bad Request: " + message);
                        break;
                    case 401: // Unauthorized
                        // A 401 raises the notification only when its message names the moderators
                        // scope; otherwise the message is logged.
                        if (responseJson.getString("message").contains("channel:manage:moderators")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Change MOD status failed. " + message);
                        }
                        break;
                    // The 422 log text is fixed and leaves out the reply's own message.
                    case 422: // Unprocessable Entity
                        Logger.getInstance().logError("Twitch", "Change MOD status failed (Mod). " + "The user is already a VIP. First unVip the user before making the user Mod");
                        break;
                    case 429: // Too Many Requests
                        Logger.getInstance().logError("Twitch", "Change MOD status failed. Too Many requests! : " + message);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.getInstance().logError("Twitch", "Change MOD status failed. Something went wrong: " + e.getMessage());
            }
        } else {
            Logger.getInstance().logInfo("Twitch", "Change MOD status success.");
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner, so repeat calls return the same pane.
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        this.owner.addComboBox(
                1,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k2"), modOptions),
                modOptions,
                v -> putValue("k2", ((ChoiceItem) v).getId()));

        this.owner.addComboBox(
                2,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k3"), userIdentifierOptions),
                userIdentifierOptions,
                v -> putValue("k3", ((ChoiceItem) v).getId()));

        this.owner.addTextInput(3, (String) this.getValue2("k1"), v -> putValue("k1", v));

        return this.owner;
    }
}
