/*
 * Defines a speech step that speaks text through AppleScript's say command, optionally with a
 * named voice, and saves itself as JSON. execute resolves placeholders in the stored text against
 * the run's data, escapes the text and the voice, builds the command and hands it to
 * AppleScriptRunner, showing a notification when that run reports failure. The text and voice
 * fields are shared by the editor row from createRow, which writes them on each edit, and by
 * toJson and loadJson, which save and restore them.
 */
package app.apple;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.PickerField;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class AppleSpeechAction extends Action2 {

    /**
     * Spoken text, which may contain placeholders; it stays null until loadJson or the row's text
     * field sets it.
     */
    private String text;
    private String voice = "Default";

    public AppleSpeechAction () {

    }

    @Override
    public void execute(StringMap data) {

        String cmdLine;
        // Example: the text He said "hi" becomes the command say "He said \"hi\"", so the inner
        // quote cannot end the AppleScript string early.
        cmdLine = "say \"" + escapeForAppleScript(StateManager.resolvePlaceholders(text, data)) + "\"";
        if (!this.voice.equalsIgnoreCase("default")) {
            cmdLine += " using \"" + escapeForAppleScript(this.voice) + "\"";
        }

        // A false result is reported as AppleScript being unavailable; the action does not throw.
        if (AppleScriptRunner.run(cmdLine) == false) {
            Dialogs.showNotification("No Apple Script found", "Apple functions can only be used when AppleScript is installed on your mac. Please install AppleScript.");
        }
    }

    // Escapes backslashes and quotes so the value stays inside an AppleScript string literal.
    private static String escapeForAppleScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public void setVoice(String v) {
        this.voice = v;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        // With org.json, putting a null text removes the key, so an action without text is saved
        // without it and loadJson then leaves text as it was.
        obj.put("KEY_TYPE", "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL");
        obj.put("KEY_APPLE_TEXT_TO_SPEECH_STRING", text);
        obj.put("kV", voice);
        return obj;
    }

    @Override
    public void loadJson(String jsonString) {
        JSONObject json = new JSONObject(jsonString);
        if (json.has("KEY_APPLE_TEXT_TO_SPEECH_STRING")) {
            this.text = json.getString("KEY_APPLE_TEXT_TO_SPEECH_STRING");
        }
        // A missing "kV" falls back to "Default", so execute leaves the voice clause out.
        this.voice = json.optString("kV", "Default");
    }

    @Override
    public String getLegacyName() {
        // Example: the text Hello gives [Speech] Hello.
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Speech";
    }

    @Override
    public String getName2() {
        return this.text;
    }

    @Override
    public Color getColor() {
        return ThemeColors.colorAt(8);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(8);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public String getType() {
        return "KEY_APPLE_TEXT_TO_SPEECH_SPECIAL";
    }

    @Override
    public Pane createLabelPane(final int index, int topMarginOuter, int bottomMarginOuter, int topLeftRadius, int bottomLeftRadius) {
        return createRow(index, topMarginOuter, bottomMarginOuter, topLeftRadius, bottomLeftRadius);
    }

    /**
     * Builds one row from four pieces, left to right: the title label, the text field, a using
     * voice label and the voice picker. Only the first piece takes the caller's left radii and
     * only the last gets right radii of 10, so together they form one rounded bar; all four get
     * the same margins so they line up.
     */
    public HBox createRow(final int index, int topMarginOuter, int bottomMarginOuter, int topLeftRadius, int bottomLeftRadius) {

        // The alternate colour fills the text field and the combo box; the main colour fills the
        // rest.
        String col = Colors.fromFxColor(this.getColor());
        String cola = Colors.fromFxColor(this.getAltColor());

        HBox hbox = new HBox(0);


        Label label = new Label(getTitle());
        label.setStyle("-fx-background-color: " + col + ";"
                + "-fx-background-radius: " + topLeftRadius + " 0 0 " + bottomLeftRadius + "; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");

        hbox.getChildren().add(label);

        StackPane textPane = new StackPane();
        textPane.setStyle("-fx-background-color: " + col + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        PickerField textField = new PickerField();
        textField.setColors(cola, col);
        // Any change, letter case included, is stored.
        textField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
            if (!oldValue.equals(newValue)) {
                this.text = newValue;
            }
        });
        // The listener is already attached, so this fill passes through it with the stored value.
        textField.setText(this.text);

        textPane.getChildren().add(textField);
        hbox.getChildren().add(textPane);

        Label usingLabel = new Label("using voice");
        usingLabel.setStyle("-fx-background-color: " + col + ";"
                + "-fx-background-radius: 0 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");

        hbox.getChildren().add(usingLabel);

        StackPane voicePane = new StackPane();
        voicePane.setStyle("-fx-background-color: " + col + ";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");

        ComboBox<Voice> combobox = new ComboBox<>();
        combobox.setStyle("-fx-background-color: " + cola + ";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;");

        // Custom cell factory so that each cell of the ComboBox can be styled.
        combobox.setCellFactory(param -> {
            return new ListCell<Voice>() {
                @Override
                protected void updateItem(Voice item, boolean empty) {
                    super.updateItem(item, empty);
                    // Cells are reused, so an empty cell must clear the text and style left from
                    // an earlier item.
                    if (empty || item == null) {
                        setText(null);
                        setStyle(null);
                    } else {
                        setText(item.toString());
                        setStyle("-fx-background-color: " + cola + ";");
                    }
                }
            };
        });

        combobox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                if (combobox.getValue() != null) {
                    // Only the name is stored, not the locale shown in the list.
                    setVoice(combobox.getValue().getName());
                }
            }
        });
        // A ComboBox fires its action when its value changes, so this runs the handler above: a
        // stored voice that matches a listed name in another case is rewritten to that name, and
        // an unmatched one becomes Default.
        combobox.setValue(VoiceManager.getInstance().findVoice(voice));

        combobox.getItems().addAll(VoiceManager.getInstance().getVoices());

        voicePane.getChildren().add(combobox);
        hbox.getChildren().add(voicePane);

        HBox.setMargin(label, new Insets(topMarginOuter, 0, bottomMarginOuter, 0));
        HBox.setMargin(usingLabel, new Insets(topMarginOuter, 0, bottomMarginOuter, 0));
        HBox.setMargin(textPane, new Insets(topMarginOuter, 0, bottomMarginOuter, 0));
        HBox.setMargin(voicePane, new Insets(topMarginOuter, 0, bottomMarginOuter, 0));

        return hbox;
    }

}
