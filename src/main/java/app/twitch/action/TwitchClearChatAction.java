/*
 * Clears the channel chat by calling TwitchApi.clearChat and reporting failures found in its
 * reply. A JSON reply is read for "status" and "message"; known error codes are logged, and a 401
 * naming the moderator:manage:chat_messages scope raises the scope-missing notification. Only the
 * enabled flag "kIEn" is saved and restored. The edit row is a single rounded label showing the
 * action text.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.core.theme.ThemeSchemes;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchClearChatAction extends Action2 {

    /**
     * Same four integer codes as the other Twitch actions, filled once by the static block.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public TwitchClearChatAction() {
        super();
        setProperty("link_ref", "twitch-clear-chat");
    }

    @Override
    public void execute(StringMap localVariables) {
        String info = TwitchApi.clearChat();

        // An empty or whitespace reply is skipped; a reply with no "status" counts as 200 and logs
        // nothing.
        if (!info.isBlank()) {
            try {
                JSONObject json = new JSONObject(info);
                int status = json.optInt("status", 200);
                String message = json.optString("message", "");

                // Statuses other than 400, 401, 403, 404 and 429 pass silently.
                switch (status) {
                    case 400 ->
                            Logger.getInstance().logError("Twitch", "Clearing Chat failed. Bad Request: " + message);
                    case 401 -> {
                        if (json.getString("message").contains("moderator:manage:chat_messages")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Clearing Chat failed. " + message);
                        }
                    }
                    case 403 ->
                            Logger.getInstance().logError("Twitch", "Clearing Chat failed. You are not allowed: " + message);
                    case 404 ->
                            Logger.getInstance().logError("Twitch", "Clearing Chat failed. Chat (message) not found : " + message);
                    case 429 ->
                            Logger.getInstance().logError("Twitch", "Clearing Chat failed. Too Many requests! : " + message);
                }
            } catch (Exception ex) {
                // Also reached for a reply that is not JSON, or a 401 whose "message" key is
                // absent, since getString throws there.
                Logger.getInstance().logError("Twitch", "Clearing Chat failed. Something went wrong: " + ex.getMessage());
            }
        }

    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "KEY_TWITCH_CLEAR_CHAT");
        // Only the enabled flag is stored, as this action has no settings of its own.
        json.put("kIEn", isEnabled());
        return json;
    }

    @Override
    public void loadJson(String json) {
        JSONObject json2 = new JSONObject(json);
        // A missing kIEn leaves the current enabled state untouched.
        if( json2.has("kIEn") ) {
            setEnabled(json2.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // Gives "[Twitch Chat] Clear chat".
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch Chat";
    }

    @Override
    public String getName2() {
        return "Clear chat";
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.ThemeColors.getThemeColor(10);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.ThemeColors.getThemeAltColor(10);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * Unlike the subscribers-only row, r and extra are unused here: the label is rounded on all
     * corners with radius 10.
     */
    public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {

        String scColor = Colors.fromFxColor(getColor());

        HBox hbox = new HBox();
        hbox.setSpacing(0);

        Label label = new Label(Messages.getMessage("TwitchClearChatAction.action_text"));
        label.setStyle("-fx-background-color: " + scColor + ";"
                + "-fx-background-radius: 10 10 10 10; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 20 0 20;" +
                "-fx-text-fill: #ffffff;");
        hbox.getChildren().add(label);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));

        return hbox;
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Builds a fresh row on every call; nothing is cached.
        return createRow(w, marginTop, marginBottom, r, extra);
    }
}
