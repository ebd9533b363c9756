/*
 * Defines a state-awareness event condition that fires when a chosen OBS source becomes muted or
 * unmuted. buildEditor lays out a source dropdown and a muted/unmuted combo;
 * MuteSourceClickListener opens showSourceDialog to pick the source, and MuteStateComboHandler
 * writes the combo choice into muted. runAction compares an incoming event's key with the
 * obsSourceMuted id plus the source name and reads the current value from StateSystem. The source
 * name and mute flag are saved and restored through toJson and loadJson.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateAwarenessEvent;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSourceMuteEvent extends Action2 {

    /**
     * Static and shared by every instance; filled once with three codes in the static block below.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    private String sourceName = "";
    private boolean muted = false;
    /**
     * Null until buildEditor creates it; MuteStateComboHandler reads it directly.
     */
    ComboBox<String> stateCombo;
    /**
     * Created by buildEditor and used by showSourceDialog as anchor and display, so the editor
     * must be built before the dialog opens.
     */
    private DropdownField previewWidget;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public ObsSourceMuteEvent(){
        this.setProperty("link_ref", "obs-when-source-mutes");
    }

    @Override
    public void execute(StringMap localVariables) {

    }

    /**
     * Returns 1 when the event key matches and the stored state's label agrees with muted,
     * otherwise 2; unlike the filter condition, the value comes from StateSystem rather than from
     * the event.
     */
    @Override
    public int runAction(Config config, Page page, int curX, int curY, StringMap localVariables, ClientConnection clientConnection) {
        if(config instanceof StateAwarenessEvent) {
            StateAwarenessEvent event = (StateAwarenessEvent) config;
            // With source "Mic" the key is the obsSourceMuted id immediately followed by "Mic",
            // compared to the event key ignoring case.
            String stateKey = AppStates.obsSourceMuted.id + this.getSourceName();

            if (stateKey.equalsIgnoreCase(event.getStateKey())) {

                // Looks up the state under the locally built key; a value equal to neither label
                // falls through to 2.
                String value = (String) StateSystem.getInstance().getState(stateKey).getValue();
                if (value.equalsIgnoreCase(AppStates.mutedLabel) && this.isMuted()) {
                    return 1;
                }
                if (value.equalsIgnoreCase(AppStates.unmutedLabel) && !this.isMuted()) {
                    return 1;
                }
            }
        }
        return 2;
    }

    @Override
    public String getType(){
        return "ON_STATE_AWARENESS_CHANGE";
    }

    @Override
    public String toJsonString(){
        JSONObject json = toJson();
        return json.toString();
    }

    @Override
    public JSONObject toJson(){
        // Uses its own type tag and field keys, which loadJson reads back.
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "ON_OBS_SOURCE_MUTED");
        json.put("KEY_SOURCE_NAME", sourceName);
        json.put("KEY_MUTE_STATE", muted);
        return json;
    }

    @Override
    public void loadJson(String json) {
        // Unlike the filter condition, missing keys still overwrite the fields: a missing source
        // name becomes "error" and a missing mute state becomes false.
        JSONObject jsonObject = new JSONObject(json);
        sourceName = jsonObject.optString("KEY_SOURCE_NAME", "error");
        muted = jsonObject.optBoolean("KEY_MUTE_STATE", false);
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "When OBS source";
    }

    @Override
    public String getName2() {
        // For example "Mic is Muted" or "Mic is Not Muted".
        return sourceName + " is " + (muted ? "Muted" : "Not Muted");
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.activeScheme.getColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.activeScheme.getAltColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent(){
        return true;
    }

    public String getSourceName(){
        return sourceName;
    }

    public void setSourceName(String val){
        this.sourceName = val;
    }

    public boolean isMuted(){
        return muted;
    }

    public void setMuted(boolean val){
        muted = val;
    }

    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom){

        return  buildEditor(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }

    /**
     * Builds a four-part row: title, source dropdown, the "becomes" label and the state combo;
     * only the title's top-left and the state pane's top-right corners are rounded, and marginTop
     * and marginBottom go on each part.
     */
    public HBox buildEditor(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom){
        String bgColor = Colors.fromFxColor(this.getColor());
        String fgColor = Colors.fromFxColor(this.getAltColor());

        HBox labelPane = new HBox(0);

        //LEFT
        Label titleLabel = new Label(getTitle());
        titleLabel.setStyle("-fx-background-color: "+bgColor+";" +
                "-fx-background-radius: 10 0 0 0; " +
                "-fx-pref-height: 36px;" +

                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        labelPane.getChildren().add(titleLabel);

        //CENTER
        StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: "+bgColor+";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        previewWidget = new DropdownField(new MuteSourceClickListener(this));
        previewWidget.setColors(fgColor, bgColor);
        previewWidget.setDisplayText(sourceName);

        sourcePane.getChildren().add(previewWidget);
        labelPane.getChildren().add(sourcePane);

        //CENTER3
        Label becomesLabel = new Label("becomes");
        becomesLabel.setStyle("-fx-background-color: "+bgColor+";" +
                "-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +

                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        labelPane.getChildren().add(becomesLabel);

        //CENTER4
        StackPane statePane = new StackPane();
        statePane.setStyle("-fx-background-color: "+bgColor+";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;");
        // A fresh combo each call; the field points at the newest one for MuteStateComboHandler.
        stateCombo = new ComboBox<String>();
        stateCombo.setStyle("-fx-background-color: "+fgColor+";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");

        stateCombo.setCellFactory(lv -> new MuteStateCell(this, fgColor));
        stateCombo.setOnAction(new MuteStateComboHandler(this));
        // The handler is attached first, so this fires it once and writes the same muted value
        // back; the two labels are added as items afterwards.
        stateCombo.setValue(muted ? AppStates.mutedLabel : AppStates.unmutedLabel);
        stateCombo.getItems().add(AppStates.mutedLabel);
        stateCombo.getItems().add(AppStates.unmutedLabel);
        statePane.getChildren().add(stateCombo);
        labelPane.getChildren().add(statePane);

        HBox.setMargin(titleLabel, new Insets(marginTop,0,marginBottom,0));
        HBox.setMargin(becomesLabel, new Insets(marginTop,0,marginBottom,0));

        HBox.setMargin(sourcePane, new Insets(marginTop,0,marginBottom,0));
        HBox.setMargin(statePane, new Insets(marginTop,0,marginBottom,0));


        return labelPane;
    }

    /**
     * Opens the source picker anchored at previewWidget and owned by the main window; a pick only
     * stores and shows the name, as this condition has no dependent list to reload.
     */
    final void showSourceDialog(){
        String bgColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getColor(0));
        String fgColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getAltColor(0));

        ArrayList<String> names = ObsManager.getInstance().getSourceNames();
        SelectorStage stage = new SelectorStage(400, 200, bgColor, fgColor, names, (key)->{
            setSourceName(key);
            previewWidget.setDisplayText(key);
        });

        ThreadUtils.placeStage(stage, 400, 400, previewWidget);
        stage.initOwner(MainStage.instance);
        stage.show();
    }
}
