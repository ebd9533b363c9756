/*
 * Holds one of five recording commands as an int and, when run, posts it wrapped in a CountValue
 * on the shared event bus. toJson and loadJson persist the command under "kV" together with the
 * enabled flag. The command is shown in a combo box of localized labels, and parseAction turns a
 * label back into its number. RecordingActionHandler copies the user's pick into the action, and
 * RecordingCell paints the list entries.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;
import app.util.EventBusHolder;
import app.value.holder.CountValue;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class RecordingAction
extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN;
    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    // 1 start, 2 stop, 3 toggle, 4 pause, 5 resume
    private int action = 1;

    /**
     * Package-private so RecordingActionHandler can read the current selection; it is null until
     * buildNode runs and is replaced on each call.
     */
    ComboBox<String> modeBox;

    public RecordingAction() {
        this.setProperty("link_ref", "xsplit-set-recording");

    }

    @Override
    public void execute(StringMap stringMap) {
        Platform.runLater(() -> {
            // The field is read when the deferred task runs, not when execute is called, so a
            // command changed in between is the one posted.
            EventBusHolder.getBus().post(new CountValue(action));
        });
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        // The type tag is this literal string; the constructor sets no "kActionType" property for
        // it.
        jsonObject.put("KEY_TYPE", "XSPLIT_START_RECORDING_ACTION");
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put("kV", action);
        return jsonObject;
    }

    @Override
    public void loadJson(String json) {
        JSONObject jsonobject = new JSONObject(json);
        // Missing keys leave current values alone, so an empty object keeps action at 1 and the
        // enabled state unchanged; a "kV" outside 1 to 5 is stored as is.
        if (jsonobject.has("kV")) {
            action = jsonobject.getInt("kV");
        }
        if (jsonobject.has("kIEn")) {
            setEnabled(jsonobject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "XSplit Recording";
    }

    @Override
    public String getName2() {
        // With action 2 this is the stop label followed directly by "Recording", with no space
        // added between them.
        return labelFor(action) + "Recording";
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.ThemeColors.getColor(18);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.ThemeColors.getAltColor(18);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());
        HBox rowPane = new HBox(0);
        StackPane vPane = new StackPane();
        vPane.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 10 0 0 10;-fx-text-fill: #ffffff;");
        modeBox = new ComboBox<>();
        modeBox.setStyle("-fx-background-color: " + altColor + ";" + "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        // A RecordingCell draws each list entry in the alternate colour; the handler set next
        // fires on each pick and writes the parsed command back.
        modeBox.setCellFactory((listView) -> new RecordingCell(this, altColor));
        modeBox.setOnAction(new RecordingActionHandler(this));
        modeBox.getItems().add(Messages.getMessage("General_start"));
        modeBox.getItems().add(Messages.getMessage("General_stop"));
        modeBox.getItems().add(Messages.getMessage("General_toggle"));
        modeBox.getItems().add(Messages.getMessage("General.pause"));
        modeBox.getItems().add(Messages.getMessage("General.resume"));
        // Preselects the label for the stored command; the items above are added in command order,
        // so entry index plus one equals the command number.
        modeBox.setValue(labelFor(action));
        vPane.getChildren().add(modeBox);
        rowPane.getChildren().add(vPane);
        Label label = new Label(Messages.getMessage("XSplitRecordingAction.postfix"));
        label.setStyle("-fx-background-color: " + color + ";" + "-fx-background-radius: 0 10 10 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
        rowPane.getChildren().add(label);
        HBox.setMargin(label, new Insets(marginTop, 0.0, marginBottom, 0.0));
        HBox.setMargin(vPane, new Insets(marginTop, 0.0, marginBottom, 0.0));
        return rowPane;
    }

    private String labelFor(int action) {
        switch (action) {
        case 1:
            return Messages.getMessage("General_start");
        case 2:
            return Messages.getMessage("General_stop");
        case 3:
            return Messages.getMessage("General_toggle");
        case 4:
            return Messages.getMessage("General.pause");
        case 5:
            return Messages.getMessage("General.resume");
        }
        // Values outside 1 to 5 have no label, so null is returned and the combo box starts with
        // no value.
        return null;
    }
    /**
     * Compares against each localized label in turn, ignoring case; text that matches none of
     * them, including null, falls back to 2.
     */
    public int parseAction(String item) {
        if (Messages.getMessage("General_start").equalsIgnoreCase(item)) return 1;
        if (Messages.getMessage("General_stop").equalsIgnoreCase(item)) return  2;
        if (Messages.getMessage("General_toggle").equalsIgnoreCase(item)) return  3;
        if (Messages.getMessage("General.pause").equalsIgnoreCase(item)) return  4;
        if (Messages.getMessage("General.resume").equalsIgnoreCase(item)) return  5;
        return 2;

    }
  

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildNode(w, marginTop, marginBottom, r, extra);
    }
}
