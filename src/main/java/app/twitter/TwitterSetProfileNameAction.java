/*
 * An action that holds a single profile name, stores it in JSON under a type tag and the key
 * "kPN", and shows it as an editable row. The row's text field writes each change back into the
 * action through setProfileName, so the row and the stored value stay the same. getName2 gives a
 * shortened form for list labels, and getLegacyName adds the bracketed title in front of it.
 */
package app.twitter;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.PickerField;
import app.frames.Messages;
import app.util.Colors;

import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitterSetProfileNameAction extends Action2 {

    /**
     * Holds the same four codes as the other Twitter classes in this package.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {

        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private String profileName;
    private PickerField profileNameField;

    @Override
    public void execute(StringMap _stringList) {

    }

    public void setProfileName(String profileName) {

        this.profileName = profileName;
    }

    public String getProfileName() {

        return this.profileName;
    }

    @Override
    public String toJsonString() {

        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {

        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "KEY_TWITTER_SET_PROFILE_NAME");

        // With org.json, putting a null value removes the key, so an unset name is left out of the
        // JSON.
        json.put("kPN", this.profileName);

        return json;
    }

    @Override
    public void loadJson(String json) {

        JSONObject obj = new JSONObject(json);

        // If "kPN" is absent, the current name is kept rather than cleared.
        if (obj.has("kPN")) {
            this.profileName = obj.getString("kPN");
        }
    }

    @Override
    public String getLegacyName() {

        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {

        return "Twitter Profile Name";
    }

    @Override
    public String getName2() {

        // Names shorter than 35 characters are returned whole. Longer names are cut to their first
        // 35 characters and get "..." added, so a 40-character name becomes 35 characters plus
        // "...".
        if (this.profileName == null) {
            return "";
        }

        String ellipsis = "...";
        int length = 35;

        if (this.profileName.length() < 35) {
            ellipsis = "";
            length = this.profileName.length();
        }

        return this.profileName.substring(0, length) + ellipsis;
    }

    @Override
    public java.awt.Color getColor() {
        // Colors come from slot 8 of the current theme, read on each call, so a theme change shows
        // up the next time a row is built.
        return ThemeSchemes.current.getColor(8);
    }

    @Override
    public java.awt.Color getAltColor() {
        return ThemeSchemes.current.getAltColor(8);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * In the radius string, r sets the prefix label's top-left corner and extra sets its
     * bottom-left corner. The field pane rounds its right corners by 10, so the two parts form one
     * pill shape.
     */
    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {

        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());

        HBox main = new HBox(0);

        // TOP LABEL
        Label content = new Label(Messages.getMessage("TwitterSetProfileNameAction.prefix"));

        String s = "";

        s += "-fx-background-color: " + color + ";";
        s += "-fx-background-radius: " + r + " 0 0 " + extra + "; ";
        s += "-fx-pref-height: 36px;";
        s += "-fx-padding: 0 0 0 20;";
        s += "-fx-text-fill: #ffffff;";

        content.setStyle(s);

        main.getChildren().add(content);

        StackPane pn = new StackPane();

        s = "";

        s += "-fx-background-color: " + color + ";";
        s += "\t-fx-pref-height: 36px;";
        s += "-fx-padding: 0 10 0 10;";
        s += "-fx-background-radius: 0 10 10 0;";
        s += "-fx-text-fill: #ffffff;";

        pn.setStyle(s);

        // A new PickerField is created on each call, replacing the earlier one; the listener
        // closes over this.profileNameField, so it always refers to the newest field.
        this.profileNameField = new PickerField();
        this.profileNameField.setColors(altColor, color);

        this.profileNameField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
            // Every change is stored, including one that differs only in letter case.
            if (oldValue == null || !oldValue.equals(newValue)) {
                this.setProfileName(newValue);
                this.profileNameField.resizeField();

                updateLink(link);
            }
        });

        // The listener is attached first, so this initial setText also goes through setProfileName
        // and resizeField.
        this.profileNameField.setText(this.getProfileName());

        // Deferred with Platform.runLater so the resize runs after the field has been added to pn
        // and main.
        Platform.runLater(() -> {
            this.profileNameField.resizeField();
        });

        pn.getChildren().add(this.profileNameField);

        main.getChildren().add(pn);


        // The top and bottom margins are applied to both parts, so they stay lined up inside the
        // row.
        HBox.setMargin(content, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(pn, new Insets(marginTop, 0, marginBottom, 0));

        return main;
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        return this.buildRow(w, marginTop, marginBottom, r, extra);
    }
}
