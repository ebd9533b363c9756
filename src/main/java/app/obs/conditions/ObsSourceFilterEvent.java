/*
 * Defines a state-awareness event condition that fires when a chosen OBS source's filter becomes
 * visible or hidden. buildEditor lays out a source dropdown, a filter combo and an On/Off combo,
 * whose handlers write back into the filter, sourceName and visible fields. Picking a source
 * through showSourceDialog clears the filter and queues RefreshFiltersTask on the JavaFX thread to
 * reload the filter combo. At run time runAction tests an incoming StateAwarenessEvent with
 * matches, and the three fields are saved and restored through toJson and loadJson.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateAwarenessEvent;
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

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSourceFilterEvent extends Action2 {

    /**
     * Static and shared by every instance; filled once with three codes in the static block below.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    /**
     * Both names start empty rather than null and are package-private so RefreshFiltersTask can
     * read them directly.
     */
    String filter = "";
    String sourceName = "";
    /**
     * True means the condition waits for the filter to become visible, false for hidden; saved
     * under KEY_VISIBILITY.
     */
    private boolean visible = true;

    private ArrayList<String> filterNames = new ArrayList<String>();
    private ArrayList<String> filterOptions = new ArrayList<String>();
    /**
     * Replaced by a fresh combo each time buildEditor runs; the handlers and RefreshFiltersTask
     * reach the newest one through this field.
     */
    ComboBox<String> filterCombo = new ComboBox<String>();
    ComboBox<String> visibilityCombo = new ComboBox<String>();
    /**
     * Assigned only in buildEditor; showSourceDialog uses it as the dialog anchor and display, so
     * the editor must be built before the dialog opens.
     */
    private DropdownField sourcePreview;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    public ObsSourceFilterEvent(){
        this.setProperty("link_ref", (Object) "obs-when-source-filter-changes");
    }

    @Override
    public String getType(){
        return "ON_STATE_AWARENESS_CHANGE";
    }

    @Override
    public void execute(StringMap localVariables) {

    }

    @Override
    public void onRefresh() {

    }

    /**
     * Returns 1 when the config is a StateAwarenessEvent that satisfies matches, and 2 for a
     * non-matching event or any other config, including null, which fails instanceof.
     */
    @Override
    public int runAction(Config config, Page page, int curX, int curY, StringMap localVariables, ClientConnection clientConnection) {
        if(config instanceof StateAwarenessEvent) {
            StateAwarenessEvent evt = (StateAwarenessEvent) config;
            if(evt != null){
                if(matches(evt.getStateKey(), evt.getStateValue())){
                    return 1;
                }
            }
        }
        return 2;
    }

    @Override
    public String toJsonString(){
        JSONObject json = toJson();
        return json.toString();
    }

    @Override
    public JSONObject toJson(){
        // Writes a type tag plus the three condition fields; loadJson reads back the same field
        // keys.
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "OBS_SOURCE_FILTER_EVENT");
        json.put("KEY_SOURCE_VALUE", sourceName);
        json.put("KEY_FILTER", filter);
        json.put("KEY_VISIBILITY", visible);
        return json;
    }

    @Override
    public void loadJson(String json) {
        // Each key is read only when present, so a missing key keeps the current value; a present
        // value of the wrong kind makes the getter throw JSONException.
        JSONObject jsonObject = new JSONObject(json);
        if( jsonObject.has("KEY_FILTER")) {
            filter = jsonObject.getString("KEY_FILTER");
        }
        if( jsonObject.has("KEY_SOURCE_VALUE")) {
            sourceName = jsonObject.getString("KEY_SOURCE_VALUE");
        }
        if( jsonObject.has("KEY_VISIBILITY")) {
            visible = jsonObject.getBoolean("KEY_VISIBILITY");
        }
    }

    @Override
    public String getLegacyName() {
        // For example "[When OBS Filter] Source: Cam - Filter: Blur is VISIBLE".
        return "[" + getTitle() + "] " + getName2();
    }

    public void setFilter(String val){
        // Ignoring null keeps filter non-null, since a combo can report no selection.
        if(val == null) return;
        filter = val;
    }

    public void setSourceName(String val){ sourceName = val; }

    public String getFilter(){
        return this.filter;
    }

    public String getSourceName(){
        return this.sourceName;
    }

    public void setVisible(boolean val){
        visible = val;
    }

    @Override
    public String getTitle() {
        return "When OBS Filter";
    }

    @Override
    public String getName2() {
        String label = "HIDDEN";
        if(visible) label = "VISIBLE";
        return "Source: " + sourceName + " - Filter: " + filter + " is " + label;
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

    /**
     * Builds the expected key by joining the obsFilterSourceVisibility id, source name and filter
     * name with no separator, compared ignoring case. Only "Visible" in any case counts as on;
     * every other value is off. It returns true when that on/off state equals visible, e.g. value
     * "hidden" with visible false gives true, while "Visible" with visible false gives false.
     */
    public boolean matches(String key, String value){
        String testKey = AppStates.obsFilterSourceVisibility.id + sourceName + filter;
        if(testKey.equalsIgnoreCase(key)){
            boolean isOn = false;
            if(value.equalsIgnoreCase("Visible")) isOn = true;
            if((isOn && visible) || (!isOn && !visible)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the source names ObsManager reports when the dialog opens, anchors the picker at
     * sourcePreview and makes the main window its owner.
     */
    final void showSourceDialog(){
       String bgColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getColor(0));
       String fgColor = Colors.fromFxColor(ThemeSchemes.activeScheme.getAltColor(0));

        ArrayList<String> names = ObsManager.getInstance().getSourceNames();
        // On a pick, the new source is stored and shown and the old filter cleared in both combo
        // and field before the refresh is queued; with filter empty, RefreshFiltersTask selects
        // the new source's first filter or the no-filters message.
        SelectorStage stage = new SelectorStage(400, 200, bgColor, fgColor, names, (key)->{
            setSourceName(key);
            sourcePreview.setDisplayText(key);
            filterCombo.setValue("");
            filter = "";
            refreshFilters();
        });

        ThreadUtils.placeStage(stage, 400, 400, sourcePreview);
        stage.initOwner(MainStage.instance);
        stage.show();
    }

    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom){

        return buildEditor(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }

    /**
     * Builds a five-part row in order: title, source dropdown, filter combo, the "becomes turned"
     * label and the On/Off combo. Only the outer corners are rounded, top-left on the title and
     * top-right on the visibility pane, and marginTop and marginBottom become each part's top and
     * bottom margin.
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
        sourcePreview = new DropdownField(new FilterSourceClickListener(this));
        sourcePreview.setColors(fgColor, bgColor);
        sourcePreview.setDisplayText(sourceName);

        sourcePane.getChildren().add(sourcePreview);
        labelPane.getChildren().add(sourcePane);

        //CENTER2
        StackPane filterPane = new StackPane();
        filterPane.setStyle("-fx-background-color: "+bgColor+";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        // A new combo replaces the field's earlier one, so any refresh queued from here fills this
        // one.
        filterCombo = new ComboBox<String>();
        filterCombo.setStyle("-fx-background-color: "+fgColor+";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");

        filterCombo.setCellFactory(lv -> new FilterNameCell(this, fgColor));
        filterCombo.setOnAction(new FilterComboHandler(this));
        filterCombo.getItems().addAll(filterOptions);
        // The saved filter is shown before the list loads, so an existing choice stays visible
        // while RefreshFiltersTask reloads the items; with the handler already attached, this
        // fires it once and writes the same value back.
        filterCombo.setValue(filter);
        refreshFilters();

        filterPane.getChildren().add(filterCombo);
        if( sourceName != null && !sourceName.isEmpty()) {
            refreshFilters();
        }
        labelPane.getChildren().add(filterPane);


        //CENTER3
        Label turnedLabel = new Label("becomes turned");
        turnedLabel.setStyle("-fx-background-color: "+bgColor+";" +
                "-fx-background-radius: 0 0 0 0; " +
                "-fx-pref-height: 36px;" +

                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        labelPane.getChildren().add(turnedLabel);

        //CENTER4
        StackPane visibilityPane = new StackPane();
        visibilityPane.setStyle("-fx-background-color: "+bgColor+";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;");
        visibilityCombo = new ComboBox<String>();
        visibilityCombo.setStyle("-fx-background-color: "+fgColor+";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");

        visibilityCombo.setCellFactory(lv -> new VisibilityCell(this, fgColor));
        visibilityCombo.setOnAction(new VisibilityComboHandler(this));
        // Set before On and Off are added, which a combo allows; the handler attached just above
        // fires once and writes the same visible value back.
        visibilityCombo.setValue(visible ? "On" : "Off");

        visibilityCombo.getItems().add("On");
        visibilityCombo.getItems().add("Off");
        visibilityPane.getChildren().add(visibilityCombo);
        labelPane.getChildren().add(visibilityPane);

        HBox.setMargin(titleLabel, new Insets(marginTop,0,marginBottom,0));
        HBox.setMargin(turnedLabel, new Insets(marginTop,0,marginBottom,0));

        HBox.setMargin(sourcePane, new Insets(marginTop,0,marginBottom,0));
        HBox.setMargin(filterPane, new Insets(marginTop,0,marginBottom,0));
        HBox.setMargin(visibilityPane, new Insets(marginTop,0,marginBottom,0));


        return labelPane;
    }

    /**
     * Defers RefreshFiltersTask to the JavaFX application thread, so the combo is changed there
     * even when this is called from elsewhere, after the current event finishes.
     */
    private void refreshFilters(){
        Platform.runLater(new RefreshFiltersTask(this));
    }
}
