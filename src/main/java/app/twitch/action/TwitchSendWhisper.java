/*
 * Sends a Twitch whisper to one user, addressed either by login name or by user id as chosen in
 * the form. The mode lives in k3, the target in k1 and the text in k2. execute resolves
 * placeholders in target and text, turns a login into an id when k3 is 0, and passes both to
 * TwitchApi.sendWhisper. The JSON reply is read for a status field and each known error code is
 * logged with its own text. createLabelPane builds and caches the form that edits the three
 * values.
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
import java.util.List;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSendWhisper extends Action2 {

    public static String actionType = "KEY_TWITCH_SEND_WHISPER_ACTION";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();


    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }


    public TwitchSendWhisper() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Twitch Send Whisper");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_send_whisper"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("kIsOnHoldReady", Boolean.valueOf(false));
        setProperty("orderNr", 3);
        setProperty("link_ref", "twitch-send-whisper");
        // k3 starts at 0, the login-name mode, and k1 and k2 start as empty strings, matching the
        // casts in execute.
        this.setValue("k3", 0);
        this.setValue("k1", "");
        this.setValue("k2", "");
    }


    @Override
    public void execute(StringMap data) {
        String login = StateManager.resolvePlaceholders((String) getValue2("k1"), data);
        // The cast expects k3 to hold an Integer, as stored by the constructor and the combo box.
        int type = (Integer) getValue2("k3");
        String text = StateManager.resolvePlaceholders((String) getValue2("k2"), data);
        String toUserId = login;
        // type 0 means the target was given as login name and has to be resolved to an id
        if (type == 0) {
            // Lowercased before the lookup, so Streamer and streamer resolve to the same id. In
            // mode 1 the text is passed through untouched as an id.
            toUserId = toUserId.toLowerCase();
            toUserId = TwitchApi.getUserIdFromLogin(toUserId);
        }
        String apiResult = TwitchApi.sendWhisper(toUserId, text);
        // A blank reply skips every check and logs nothing.
        if (!apiResult.isBlank()) {
            try {
                JSONObject obj = new JSONObject(apiResult);
                // A missing status counts as 200, which is success. Codes not listed below, such
                // as 500, fall out of the switch without a log entry.
                int apiCode = obj.optInt("status", 200);
                String apiMsg = obj.optString("message", "");
                switch (apiCode) {
                    case 200:
                        break;

                    case 400:
                        Logger.getInstance().logError("Twitch", "Sending Whisper failed. Bad Request: " + apiMsg);
                        break;
                    case 401:
                        // A 401 that names the whisper scope only raises the scope notification
                        // and writes no log entry. A 401 without a message makes getString throw
                        // into the catch below.
                        if (obj.getString("message").contains("user:manage:whispers")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Sending Whisper failed. " + apiMsg);
                        }
                        break;
                    case 403:
                        Logger.getInstance().logError("Twitch", "Sending Whisper failed. You are not allowed: " + apiMsg);
                        break;
                    case 404:
                        Logger.getInstance().logError("Twitch", "Sending Whisper failed. User id to send to does not exist: " + apiMsg);
                        break;
                    case 429:
                        Logger.getInstance().logError("Twitch", "Sending Whisper failed. Too Many requests! : " + apiMsg);
                        break;
                }

            } catch (Exception e) {
                // Catches a reply that is not valid JSON as well as the getString failure above.
                Logger.getInstance().logError("Twitch", "Sending Shout Out failed. Something went wrong: " + e.getMessage());
            }
        }

    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner.
        if (owner != null) return owner;
        owner = new FormRow(this);

        owner.addLabelWithFlag(1, Messages.getMessage("TwitchSendWhisperMessageAction.prefix"), true);

        ArrayList<ChoiceItem> list = new ArrayList<>();
        list.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
        list.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));

        // The combo box shows the entry whose id matches the stored mode and writes the chosen id
        // back into k3.
        owner.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("k3"), list), list, (b) -> {
            putValue("k3", ((ChoiceItem) b).getId());
        });

        owner.addTextInput(2, (String) getValue2("k1"), (b) -> {
            putValue("k1", b);
        });

        owner.addLabelWithFlag(2, Messages.getMessage("TwitchSendChatMessageToChannelAction.prefix_chat"), true);
        owner.addTextInput(3, (String) getValue2("k2"), (b) -> {
            putValue("k2", b);
        });
        return owner;
    }
}
