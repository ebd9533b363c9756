/*
 * Grants or removes VIP status for a Twitch user named by login name or by id. The stored k2
 * chooses VIP or UnVIP, k3 chooses whether k1 is a login name or an id, and k1 holds that
 * identifier; createLabelPane builds the form that edits all three. execute fills placeholders in
 * k1, converts a login name to an id when k3 is 0, and calls TwitchApi.setVip with true for VIP.
 * The JSON reply's status picks an error log line, or a scope notification. A blank reply produces
 * no log entry.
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

public class TwitchSetVipAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_SET_VIP_STATUS_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Option ids are the values stored in k3 (0 login name, 1 id) and in k2 (0 VIP, 1 UnVIP).
     */
    private static ArrayList<ChoiceItem> userIdentifierOptions = new ArrayList<>();
    private static ArrayList<ChoiceItem> vipOptions = new ArrayList<>();

    static {
        userIdentifierOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
        userIdentifierOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));
        vipOptions.add(new ChoiceItem(0, "VIP"));
        vipOptions.add(new ChoiceItem(1, "UnVIP"));
    }

    public TwitchSetVipAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Set Vip User");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_set_vip_user"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-switch-vip-chat");

        setValue("k3", 0);
        setValue("k1", "");
        setValue("k2", 0);
    }

    @Override
    public void execute(StringMap p) {
        String userIdentifier = StateManager.resolvePlaceholders((String) getValue2("k1"), p);
        int identifierMethod = (int) getValue2("k3");
        int action = (int) getValue2("k2");

        // The login is lowercased before the lookup, so "VipUser" is looked up as "vipuser". When
        // k3 is 1, the text goes through unchanged as an id.
        if (identifierMethod == 0) {
            // Get the user id from the username.
            userIdentifier = TwitchApi.getUserIdFromLogin(userIdentifier.toLowerCase());
        }

        // Zenden...
        String response = TwitchApi.setVip(userIdentifier, action == 0);

        // When the reply is blank, the run ends without any log entry.
        if (!response.isBlank()) {
            try {
                JSONObject responseJson = new JSONObject(response);

                // A reply without a status is read as 200, reaches the default branch and is not
                // logged. For example, {"status":404,"message":"x"} logs "User id does not exist:
                // x".
                int status = responseJson.optInt("status", 200);
                String message = responseJson.optString("message", "");
                switch (status) {
                    case 400: // Bad Request
                        Logger.getInstance().logError("Twitch", "Change VIP status failed. Bad Request: " + message);
                        break;
                    case 401: // Unauthorized
                        // Only a 401 whose message names the vips scope raises the notification;
                        // any other 401 message is logged.
                        if (responseJson.getString("message").contains("channel:manage:vips")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Change VIP status failed. " + message);
                        }
                        break;
                    case 403: // Forbidden
                        Logger.getInstance().logError("Twitch", "Change VIP status failed. You are not allowed: " + message);
                        break;
                    case 409: // Conflict
                        Logger.getInstance().logError("Twitch", "Change VIP status failed. You have no more free VIP slots: " + message);
                        break;
                    case 404: // Not Found
                        Logger.getInstance().logError("Twitch", "Change VIP status failed. User id does not exist: " + message);
                        break;
                    // The 422 text depends on the direction asked for. k2 0 (VIP) reports an
                    // existing VIP or a moderator; k2 1 (UnVIP) reports that the user is not a
                    // VIP.
                    case 422: // Unprocessable Entity
                        if (action == 0) {
                            Logger.getInstance().logError("Twitch", "Change VIP status failed (Vip). " + "The user is already a VIP or the user is a moderator.");
                        } else {
                            Logger.getInstance().logError("Twitch", "Change VIP status failed (unVip). " + "The user is not a VIP.");
                        }
                        break;
                    // The 425 log text is fixed and leaves out the reply's message.
                    case 425: // Too Early
                        Logger.getInstance()
                                .logError(
                                        "Twitch",
                                        "Change VIP status failed. " + "The broadcaster must complete the Build a Community requirement before they may assign VIPs.");
                        break;
                    case 429: // Too Many Requests
                        Logger.getInstance().logError("Twitch", "Change VIP status failed. Too Many requests! : " + message);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.getInstance().logError("Twitch", "Change VIP status failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is created once and cached in owner, and later calls return it unchanged.
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        this.owner.addComboBox(
                1,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k2"), vipOptions),
                vipOptions,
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
