/*
 * Turns Twitch unique chat mode on or off from a single stored choice, k2. createLabelPane shows
 * that choice as an On/Off combo box and writes the selected id back into k2. execute passes a
 * boolean derived from k2 to TwitchApi.setUniqueChatMode. It then reads the JSON reply and logs
 * errors for a few statuses, or raises a notification when the chat-settings scope is missing.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSwitchUniqueChatAction extends Action2 {

    public static String actionKey = "KEY_TWITCH_SET_UNIQUE_CHAT_ACTION";
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Id 0 is On and id 1 is Off; execute compares the stored id with 0, so the order of these ids
     * matters.
     */
    private static ArrayList<ChoiceItem> options = new ArrayList<>();

    static {
        options.add(new ChoiceItem(0, Messages.getMessage("General_on")));
        options.add(new ChoiceItem(1, Messages.getMessage("General_off")));
    }

    public TwitchSwitchUniqueChatAction() {
        setProperty("kActionType", actionKey);
        setProperty("kName", "Twitch Switch Unique Chat");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_switch_unique_chat"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", false);
        setProperty("kIsEdit", false);
        setProperty("kIsOnHoldReady", false);
        setProperty("link_ref", "twitch-switch-unique-chat");

        setValue("k2", 0);
    }

    @Override
    public void execute(StringMap p) {
        // k2 0 gives setUniqueChatMode(true); any other value, such as 1, gives false.
        String response = TwitchApi.setUniqueChatMode((int) this.getValue2("k2") == 0);
        // A blank reply ends the run without a log entry.
        if (!response.isBlank()) {
            try {
                JSONObject responseJson = new JSONObject(response);

                // A missing status is read as 200. Only 400, 401 and 403 are logged or notified,
                // and every other status is silent.
                int status = responseJson.optInt("status", 200);
                String message = responseJson.optString("message", "");
                switch (status) {
                    case 400: // Bad Request
                        Logger.getInstance().logError("Twitch", "Switching Unique chat failed. Bad Request: " + message);
                        break;
                    case 401: // Unauthorized
                        // A 401 raises the notification only when its message names the
                        // chat-settings scope; otherwise the message is logged.
                        if (responseJson.getString("message").contains("moderator:manage:chat_settings")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Switching Unique chat failed. " + message);
                        }
                        break;
                    case 403: // Forbidden
                        Logger.getInstance().logError("Twitch", "Switching Unique chat failed. You are not allowed: " + message);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.getInstance().logError("Twitch", "Switching Unique chat failed. Something went wrong: " + e.getMessage());
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The row is built once and cached in owner, so later calls return the same pane.
        if (this.owner != null) return this.owner;
        this.owner = new FormRow(this);

        this.owner.addLabel(1, Messages.getMessage("TwitchUniqueChatAction.prefix"));
        this.owner.addComboBox(
                3,
                ChoiceItem.class,
                ChoiceItem.findById((int) this.getValue2("k2"), options),
                options,
                (v) -> putValue("k2", ((ChoiceItem) v).getId()));

        return this.owner;
    }
}
