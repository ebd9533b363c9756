/*
 * Sends one chat line to the signed-in account's own Twitch channel. The text lives in a single
 * field that the editor view writes into and execute reads. execute resolves placeholders against
 * the run data, builds an IRC PRIVMSG line and hands it to a new IrcSocket, logging a failed
 * connection instead of throwing it. toJson and loadJson carry the text and the enabled flag.
 * buildView picks a tag-style TemplateEditor or a plain PickerField by a user preference, and
 * either one writes edits straight back through setChatText.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
import app.core.log.Logger;
import app.core.utilities.Pref;
import app.core.theme.ThemeColors;
import app.core.model4.StringMap;
import app.twitch.IrcSocket;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import javax.websocket.DeploymentException;

import org.json.JSONObject;

public class TwitchChatMessage extends Action2 {

    /**
     * Filled once by the static block below with four integer codes, and not changed anywhere in
     * this class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Starts empty rather than null, so getName2 and isShown can read its length and trim it
     * before any text has been loaded.
     */
    private String chatText = "";

    private TemplateEditor chatPane;
    private PickerField chatField;

    public TwitchChatMessage() {
        setProperty("link_ref", "twitch-send-message-own-channel");
    }

    @Override
    public void execute(StringMap data) {
        // Builds an IRC PRIVMSG line addressed to the own channel; with the username streamer and
        // the resolved text hi, the line is PRIVMSG #streamer :hi.
        String line = "PRIVMSG #" + TwitchApi.getUsername() + " :";
        String text = StateManager.resolvePlaceholders(chatText, data);
        line += text;
        try {
            // The new socket is not kept. A DeploymentException, raised when the websocket
            // connection cannot be set up, is logged under the Twitch category and the action
            // simply ends.
            new IrcSocket(line);
        } catch (DeploymentException e) {
            Logger.getInstance().logError("Twitch", "Cannot connect to Twitch: " + e.getLocalizedMessage());
        }
    }


    public void setChatText(String text) {
        chatText = text;
    }

    public String getChatText() {
        return chatText;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        // KEY_TYPE marks the saved object as a Twitch chat action; apart from it, only the enabled
        // flag and the text are written.
        obj.put("KEY_TYPE", "KEY_TWITCH_CHAT");
        obj.put("kIEn", isEnabled());
        obj.put("KEY_CHAT_TEXT", chatText);
        return obj;
    }

    @Override
    public void loadJson(String data) {
        JSONObject obj = new JSONObject(data);

        // Absent keys leave the current values in place, so loading an object without
        // KEY_CHAT_TEXT keeps the text as it was.
        if (obj.has("KEY_CHAT_TEXT")) {
            chatText = obj.getString("KEY_CHAT_TEXT");
        }
        // optBoolean falls back to enabled when kIEn is present but cannot be read as a boolean.
        if (obj.has("kIEn")) setEnabled(obj.optBoolean("kIEn", true));

    }


    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch Chat Message";

    }

    @Override
    public String getName2() {
        // Texts shorter than 35 characters are shown whole. A text of exactly 35 or more is cut to
        // its first 35 characters plus three dots, so a 40-character text shows 35 characters and
        // an ellipsis.
        int maxSize = 35;
        String end = "...";
        if (chatText.length() < maxSize) {
            maxSize = chatText.length();
            end = "";
        }
        return chatText.substring(0, maxSize) + end;
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(10);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(10);
    }


    @Override
    public boolean isEdit() {
        return false;
    }


    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        final String color = Colors.fromFxColor(getColor());
        final String color2 = Colors.fromFxColor(getAltColor());

        HBox box = new HBox(0d);
        Label tLabel = new Label(getTitle());
        // CSS radius order is top-left, top-right, bottom-right, bottom-left. The label rounds its
        // left corners with r at the top and extra at the bottom, and the field below rounds its
        // right corners by 10.
        String style = "-fx-background-color: " + color + ";" + "-fx-background-radius: " + r + " 0 0 " + extra + ";" + " -fx-pref-height: 36px;";
        style += "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;";
        tLabel.setStyle(style);
        box.getChildren().add(tLabel);

        StackPane field = new StackPane();
        style = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;";
        style += "-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;";
        field.setStyle(style);

        // The preference decides which editor is built. Each one writes every change straight into
        // chatText, so no separate save step is needed before execute or toJson.
        if (Pref.getInstance().getShowCodesAsTags()) {
            chatPane = new TemplateEditor(new ValueListener() {
                @Override
                public void onValueChanged(String value) {
                    setChatText(value);
                }
            });

            chatPane.setColors(color2, color);
            chatPane.setValue(getChatText());
            field.getChildren().add(chatPane);
        } else {

        chatField = new PickerField();
        chatField.setColors(color2, color);
        chatField.setText(getChatText());
        chatField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
            // Notifications whose value did not change are ignored; on a real change the text is
            // stored and the field is resized to fit it.
            if (!oldValue.equals(newValue)) {
                setChatText(newValue);
                chatField.resizeField();
            }
        });
        // The first resize is queued on the FX thread, so it runs after this method has added the
        // field to the box and returned.
        Platform.runLater(() -> chatField.resizeField());
        field.getChildren().add(chatField);
        }
        box.getChildren().add(field);
        // The same top and bottom margins on label and field keep them vertically aligned in the
        // row.
        Insets insets = new Insets(marginTop, 0d, marginBottom, 0d);
        HBox.setMargin(tLabel, insets);
        HBox.setMargin(field, insets);
        return box;
    }


    @Override
    public boolean isShown() {
        // Null, empty or whitespace-only text hides the action; otherwise the base class decides.
        if (chatText == null || chatText.trim().isEmpty()) return false;
        return super.isShown();
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // A fresh view is built on every call, with no caching in owner.
        return buildView(w, marginTop, marginBottom, r, extra);
    }
}
