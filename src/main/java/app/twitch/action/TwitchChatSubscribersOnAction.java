/*
 * Switches the chat's subscriber-only mode through TwitchApi.setSubscriberMode, sending the on or
 * off state held in subscribersOn. The flag is saved as "kV" next to the enabled flag "kIEn" and
 * restored by loadJson. createRow builds the edit row: a label plus an On/Off combo box whose
 * handler writes the choice back through setSubscribersOn. Error replies are parsed for a status
 * and message and either logged or, for a missing chat-settings scope, turned into a notification.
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
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchChatSubscribersOnAction extends Action2 {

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
    /**
     * Defaults to true, so a new action, or one loaded without "kV", turns the mode on.
     */
    private boolean subscribersOn = true;

    public TwitchChatSubscribersOnAction() {
        super();
        setProperty("link_ref", "twitch-switch-subscribers-chat");
    }

    @Override
    public void execute(StringMap localVariables) {
        String info = TwitchApi.setSubscriberMode(subscribersOn);

        // A blank reply is not inspected; a reply without "status" counts as 200, so neither logs
        // anything.
        if (!info.isBlank()) {
            try {
                JSONObject json = new JSONObject(info);
                int status = json.optInt("status", 200);
                String message = json.optString("message", "");

                // Only 400, 401, 403, 404 and 429 are reported; any other status, such as 500,
                // passes without a log.
                switch (status) {
                    case 400 ->
                            Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. Bad Request: " + message);
                    case 401 -> {
                        // A 401 whose message names the moderator:manage:chat_settings scope
                        // raises the scope-missing notification instead of logging.
                        if (json.getString("message").contains("moderator:manage:chat_settings")) {
                            TwitchApi.sendScopeMissingNotification();
                        } else {
                            Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. " + message);
                        }
                    }
                    case 403 ->
                            Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. You are not allowed: " + message);
                    case 404 ->
                            Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. Chat (message) not found : " + message);
                    case 429 ->
                            Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. Too Many requests! : " + message);
                }
            } catch (Exception ex) {
                // Catches non-JSON replies, and a 401 without a "message" key, since getString
                // throws there.
                Logger.getInstance().logError("Twitch", "Setting Subscribers Only state failed. Something went wrong: " + ex.getMessage());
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
        json.put("KEY_TYPE", "KEY_TWITCH_CHAT_SUBSCRIBERS_ON");
        json.put("kIEn", isEnabled());
        // kV carries the flag that loadJson reads back.
        json.put("kV", subscribersOn);
        return json;
    }

    @Override
    public void loadJson(String json) {
        JSONObject json2 = new JSONObject(json);
        // A missing kV leaves the current flag as it is.
        if( json2.has("kV") ) {
            this.subscribersOn = json2.getBoolean("kV");
        }
        if( json2.has("kIEn") ) {
            setEnabled(json2.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch Chat";
    }

    @Override
    public String getName2() {
        return "Turn subscribers-only on";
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

    public void setSubscribersOn(boolean subscribersOn) {
        this.subscribersOn = subscribersOn;
    }

    /**
     * Package-visible so SubscribersOnActionHandler can read the selection; null until createRow
     * runs.
     */
    ComboBox<String> comboBox;
    public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {

        String scColor = Colors.fromFxColor(getColor());
        String scAlt   = Colors.fromFxColor(getAltColor());

        HBox hbox = new HBox();
        hbox.setSpacing(0);

        Label label = new Label(Messages.getMessage("TwitchChatSubscribersOn.prefix"));
        // The left corner radii come from r and extra, so the label's rounding follows
        // the caller's layout values.
        label.setStyle("-fx-background-color: " + scColor + ";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + "; " +
                "-fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        hbox.getChildren().add(label);

        StackPane spDropdowns = new StackPane();
        spDropdowns.setStyle("-fx-background-color: " + scColor + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 10 0;" +
                "-fx-text-fill: #ffffff;");

        // Every call replaces comboBox, so the handler reads whichever row was built last.
        comboBox = new ComboBox<>();
        comboBox.setStyle("-fx-background-color: " + scAlt + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");
        // Each list cell gets the alt color as its background, matching the combo box itself.
        comboBox.setCellFactory(f -> new SubscribersOnCell(scAlt));
        // The handler is attached before setValue, and a ComboBox fires its action when its value
        // changes, so the initial setValue runs the handler once and rewrites the flag with its
        // own value.
        comboBox.setOnAction(new SubscribersOnActionHandler(this));
        // setValue works before the items exist; "On" and "Off" are added right after.
        comboBox.setValue(subscribersOn ? "On" : "Off");

        comboBox.getItems().add("On");
        comboBox.getItems().add("Off");

        spDropdowns.getChildren().add(comboBox);

        hbox.getChildren().add(spDropdowns);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(spDropdowns, new Insets(marginTop, 0, marginBottom, 0));

        return hbox;
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Passes every argument to createRow; nothing is cached, so each call builds a new row.
        return createRow(w, marginTop, marginBottom, r, extra);
    }
}
