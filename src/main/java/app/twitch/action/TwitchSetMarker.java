/*
 * Places a stream marker on the signed-in account's Twitch stream, using a description that may
 * contain placeholders resolved at run time. That single description field is shared by execute,
 * the JSON save and load pair, the short name shown in lists and the editor view. buildView picks
 * a tag-style TemplateEditor or a plain PickerField by user preference. Either editor writes every
 * change straight back through setMarkerDescription, so nothing more is needed before execute or
 * toJson runs.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
import app.core.utilities.Pref;
import app.frames.Messages;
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

import org.json.JSONObject;

public class TwitchSetMarker extends Action2 {

    /**
     * Filled once by the static block below with four integer codes.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Starts as null until loaded or edited, so execute relies on a description being set first.
     */
    private String markerDescription;

    private TemplateEditor markerPane;
    private PickerField markerField;

    public TwitchSetMarker() {
        setProperty("link_ref", "twitch-set-marker");
    }

    @Override
    public void execute(StringMap data) {
        // Placeholders are resolved against the run data before the text goes to
        // TwitchApi.sendStreamMarker; nothing is checked or logged here.
        String message = StateManager.resolvePlaceholders(markerDescription, data);
        TwitchApi.sendStreamMarker(message);
    }


    public String getMarkerDescription() {
        return markerDescription;
    }

    public void setMarkerDescription(String markerDescription) {
        this.markerDescription = markerDescription;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "KEY_TWITCH_SET_MARKER");
        obj.put("kIEn", isEnabled());
        // With a null description org.json leaves the key out, so a later loadJson of that object
        // keeps whatever description the action already holds.
        obj.put("KEY_DEFAULT_DESCRIPTION", markerDescription);
        return obj;
    }

    @Override
    public void loadJson(String data) {
        JSONObject obj = new JSONObject(data);

        // Absent keys leave current values in place, and kIEn falls back to enabled when it cannot
        // be read as a boolean.
        if (obj.has("KEY_DEFAULT_DESCRIPTION")) {
            markerDescription = obj.getString("KEY_DEFAULT_DESCRIPTION");
        }
        if(obj.has("kIEn")) setEnabled(obj.optBoolean("kIEn", true));
    }


    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "Twitch Set Marker";
    }

    @Override
    public String getName2() {
        // A null description shows as an empty name rather than failing on length.
        if (markerDescription == null) return "";
        int maxSize = 25;
        String end = "...";
        // The cut is decided at 35 characters but made at 25. A 30-character description is shown
        // whole, while a 40-character one becomes its first 25 characters plus three dots.
        if (markerDescription.length() < 35) {
            maxSize = markerDescription.length();
            end = "";
        }
        return markerDescription.substring(0, maxSize) + end;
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
        // The label text comes from the message bundle, while getTitle returns a fixed English
        // name used by getLegacyName.
        Label tLabel = new Label(Messages.getMessage("TwitchSetMarkerAction.prefix"));
        // CSS radius order is top-left, top-right, bottom-right, bottom-left. The label rounds its
        // left corners with r and extra, and the field rounds its right corners by 10.
        String style = "-fx-background-color: " + color + ";" + "-fx-background-radius: " + r + " 0 0 " + extra + ";" + " -fx-pref-height: 36px;";
        style += "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;";
        tLabel.setStyle(style);
        box.getChildren().add(tLabel);

        StackPane field = new StackPane();
        style = "-fx-background-color: " + color + ";\t-fx-pref-height: 36px;";
        style += "-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;";
        field.setStyle(style);

        // The editor is chosen by the preference at the moment the view is built. Both kinds share
        // the same description, so the text survives a later switch.
        if (Pref.getInstance().getShowCodesAsTags()) {
            markerPane = new TemplateEditor(new ValueListener() {
                @Override
                public void onValueChanged(String value) {
                    setMarkerDescription(value);
                }
            });

            markerPane.setColors(color2, color);
            markerPane.setValue(getMarkerDescription());
            field.getChildren().add(markerPane);
        } else {
            markerField = new PickerField();
            markerField.setColors(color2, color);
            markerField.setText(getMarkerDescription());
            markerField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
                // Equal old and new values are ignored; on a real change the description is stored
                // and the field resized to fit.
                if (!oldValue.equals(newValue)) {
                    setMarkerDescription(newValue);
                    markerField.resizeField();
                }
            });
            // The first resize is queued on the FX thread, so it runs after the field has been
            // placed in the box.
            Platform.runLater(() -> markerField.resizeField());
            field.getChildren().add(markerField);
        }
        box.getChildren().add(field);
        // The same top and bottom margins keep label and field aligned in the row.
        Insets insets = new Insets(marginTop, 0d, marginBottom, 0d);
        HBox.setMargin(tLabel, insets);
        HBox.setMargin(field, insets);
        return box;
    }



    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // A new view is built on every call, with no caching in owner.
        return buildView(w, marginTop, marginBottom, r, extra);
    }
}
