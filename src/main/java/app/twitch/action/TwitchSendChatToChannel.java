/*
 * Sends a chat message to another Twitch channel, but only after the chatters API lists the own
 * account in that channel. execute resolves placeholders in the channel (k1) and the text (k2),
 * reduces the channel to a bare lowercase login, looks up its user id and fetches the chatter list
 * as JSON. The status field of that reply picks a branch. On success the message goes out through
 * a new TwitchActionClient; 400, 401 and 403 are logged with a reason, and a missing scope also
 * raises a notification. createLabelPane builds and caches a two-field form that writes into k1
 * and k2.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchActionClient;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

import javax.websocket.DeploymentException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchSendChatToChannel extends Action2 {

    public static String actionType = "KEY_TWITCH_SEND_MESSAGE_CHANNEL_CHAT";

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }


    public TwitchSendChatToChannel() {
        setProperty("kActionType", actionType);
        setProperty("kName", "Twitch Chat to Channel Message");
        setProperty("kMN", Messages.getMessage("Twitch.MenuItem_chat_to_channel"));
        setProperty("kCI", 11);
        setProperty("kColorIndex", 10);
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("kIsOnHoldReady", Boolean.valueOf(false));
        setProperty("orderNr", 2);
        setProperty("link_ref", "twitch-send-message-other-channel");
        this.setValue("k1", "");
        this.setValue("k2", "");
    }

    @Override
    public void execute(StringMap data) {
        String text = StateManager.resolvePlaceholders((String) getValue2("k2"), data);
        String channel = StateManager.resolvePlaceholders((String) getValue2("k1"), data);
        // Normalizes the channel: ##Foo becomes #Foo, then Foo, then foo. Any # elsewhere in the
        // name is dropped as well.
        channel = channel.replace("##", "#");
        channel = channel.replace("#", "");
        channel = channel.toLowerCase();
        // A channel that is empty or only whitespace after normalization is logged and not sent;
        // this also covers a template that resolved to nothing.
        if (channel.isBlank()) {
            Logger.getInstance().logError("Twitch", "Cannot send Chat message to an empty channel");
            return;
        }
        // An empty reply from the chatter lookup skips the switch and ends in the log entry at the
        // bottom.
        String chatters = TwitchApi.getChatters(TwitchApi.getUserIdFromLogin(channel));
        if (!chatters.isBlank()) {
            try {
                String line = null;
                JSONObject obj = new JSONObject(chatters);
                // A reply without a status field counts as 200 and falls to the default branch. So
                // does any status not listed, such as 500, and such replies only act when they
                // carry a data array.
                int apiCode = obj.optInt("status", 200);
                String apiMsg = obj.optString("message", "");
                switch (apiCode) {
                    default:
                        if(obj.has("data")){

                            JSONArray arr = obj.getJSONArray("data");
                            JSONObject currObj = null;
                            // Scans the chatter entries for the own channel id, comparing without
                            // regard to case and skipping null entries.
                            for(int i = 0; i < arr.length(); i++){
                                currObj = arr.getJSONObject(i);
                                if(currObj == null) continue;
                                String chatterId = currObj.optString("user_id");
                                // only send when the own account is listed for the channel
                                if(chatterId.equalsIgnoreCase(TwitchApi.getChannelId())){
                                    line = "PRIVMSG #" + channel + " :";
                                    line += text;
                                    try {
                                        // Only a DeploymentException is caught here. Any other
                                        // exception from the client reaches the outer catch and is
                                        // logged as a general failure.
                                        new TwitchActionClient(channel, line);
                                    } catch (DeploymentException e) {
                                        Logger.getInstance().logError("Twitch", "Cannot connect to Twitch (chat to channel): " + e.getLocalizedMessage());
                                    }
                                    // This break leaves only the for loop, so at most one message
                                    // is sent per run. The break after the loop then leaves the
                                    // switch.
                                    break;
                                }
                            }
                        }
                        break;
                    case 400:
                        Logger.getInstance().logError("Twitch", "Sending Message to Channel failed. Failed to get Moderator status. Only moderators can send to other channels.");
                        break;
                    case 401:
                        // Both scope names lead to the same notification and log text, and any
                        // other 401 message is logged as the API returned it. If message is
                        // absent, getString throws and the outer catch logs the failure.
                        if (obj.getString("message").contains("moderator:read:chatters")) {
                            TwitchApi.sendScopeMissingNotification();
                            Logger.getInstance().logError("Twitch", "Sending Message to Channel failed. Failed to get Moderator status.  Scopes do not cover the retrieval of moderation status. Please re-authenticate your Twitch in Touch Portal.");
                        } else if (obj.getString("message").contains("moderation:read")) {
                            TwitchApi.sendScopeMissingNotification();
                            Logger.getInstance().logError("Twitch", "Sending Message to Channel failed. Failed to get Moderator status.  Scopes do not cover the retrieval of moderation status. Please re-authenticate your Twitch in Touch Portal.");
                        } else {
                            Logger.getInstance().logError("Twitch", "Sending Message to Channel failed. " + apiMsg);
                        }
                        break;
                    case 403:
                        Logger.getInstance().logError("Twitch", "Sending Message to Channel failed (Twitch API). You are not a Moderator in the specific channel.");
                        break;
                }


            } catch (Exception e) {
                // Catches invalid JSON, a 401 without a message, and client errors other than
                // DeploymentException, logging the exception message.
                Logger.getInstance().logError("Twitch", "Sending Message to Channel failed. Something went wrong: " + e.getMessage());
            }
        } else {
            Logger.getInstance().logError("Twitch", "Could not retrieve MOD status for channel for this user");
        }
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The form is built once and cached in owner.
        if (owner != null) return owner;
        owner = new FormRow(this);

        owner.addLabel(1, Messages.getMessage("TwitchSendChatMessageToChannelAction.prefix_channel"));
        // Each input writes its text straight into the stored value on change, so the form needs
        // no separate save step.
        owner.addTextInput(2, (String) getValue2("k1"), (b) -> {
            putValue("k1", b);
        });


        owner.addLabel(2, Messages.getMessage("TwitchSendChatMessageToChannelAction.prefix_chat"));
        owner.addTextInput(3, (String) getValue2("k2"), (b) -> {
            putValue("k2", b);
        });
        return owner;
    }
}
