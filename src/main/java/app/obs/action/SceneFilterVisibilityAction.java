/*
 * Turns one named filter of a scene on or off through ObsManager, keeping the scene name, filter
 * name and target state and saving them as JSON. buildRow makes a cached row with a scene picker
 * field, a filter dropdown and an On/Off dropdown, while createExtraPane builds a new row on each
 * call with a scene dropdown and a filter dropdown. The package's handler and cell classes keep a
 * reference back to this object and read or write its package-private fields. Choosing a new scene
 * in either row clears filterName and queues FilterListRefresher on the JavaFX thread to reload
 * the filter list.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.frames.Messages;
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

public class SceneFilterVisibilityAction extends Action2 {

    /**
     * Filled with five integer codes by the static block below, once, when the class loads.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(2);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Filter to switch inside sceneName; empty means none has been chosen yet. It is
     * package-private so the handlers and FilterListRefresher can read and reset it.
     */
    String filterName = "";
    /**
     * Scene whose filter is switched; setSource writes it and toJson saves it under
     * KEY_SOURCE_VALUE.
     */
    String sceneName = "";
    /**
     * Target state applied by execute; true shows as On in the visibility dropdown and as VISIBLE
     * in getName2.
     */
    private boolean isVisibilityOn = true;
    /**
     * Added to each new filter dropdown before its refresh, and emptied by dispose.
     */
    private ArrayList<String> scenes = new ArrayList<>();
    /**
     * Scene dropdown; it stays null until createExtraPane runs, and SceneListLoader fills its
     * items afterwards.
     */
    ComboBox<String> combo;
    /**
     * Starts as a fresh dropdown so it is not null before a builder runs. Each builder replaces
     * it, so the handlers always act on the most recently built filter dropdown.
     */
    ComboBox<String> filterCombo = new ComboBox<>();
    ComboBox<String> visibilityCombo = new ComboBox<>();

    /**
     * Scene picker field from buildRow; it shows sceneName and anchors the picker window that
     * openSourcePicker opens.
     */
    private DropdownField filterControl;

    public SceneFilterVisibilityAction() {
        setProperty("link_ref", "obs-scene-filter");
    }

    @Override
    public void dispose() {
        // Clears every list and cell factory, then drops the dropdown references. A
        // FilterListRefresher still queued on the JavaFX thread then finds filterCombo null and
        // returns.
        scenes.clear();
        if (combo != null) {
            combo.getItems().clear();
            combo.setCellFactory(null);
            combo = null;
        }
        if (filterCombo != null) {
            filterCombo.getItems().clear();
            filterCombo.setCellFactory(null);
            filterCombo = null;
        }
        if (visibilityCombo != null) {
            visibilityCombo.getItems().clear();
            visibilityCombo.setCellFactory(null);
            visibilityCombo = null;
        }

        super.dispose();
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void execute(StringMap data) {
        // Finds the scene by sceneName, then its filter by filterName, and sets that filter to the
        // stored target state.
        ObsManager.getInstance().findScene(sceneName).getFilter(filterName).setFilterEnabled(isVisibilityOn);
    }

    @Override
    public void onShow() {
        // Turns the filter on whatever isVisibilityOn holds.
        ObsManager.getInstance().findScene(sceneName).getFilter(filterName).setFilterEnabled(true);
    }

    @Override
    public void onHide() {
        // Turns the filter off whatever isVisibilityOn holds.
        ObsManager.getInstance().findScene(sceneName).getFilter(filterName).setFilterEnabled(false);
    }

    @Override
    public String toJsonString() {
        //return the action data as json
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Five keys are written; loadJson reads back every key except KEY_TYPE.
        json.put("KEY_TYPE", "OBS_SET_SCENE_FILTER_ACTION");
        json.put("kIEn", isEnabled());
        json.put("KEY_SOURCE_VALUE", sceneName);
        json.put("KEY_FILTER", filterName);
        json.put("KEY_VISIBILITY", isVisibilityOn);
        return json;
    }

    @Override
    public void loadJson(String jsonString) {
        //load the action data from json
        JSONObject json = new JSONObject(jsonString);

        //load key
        if (json.has("KEY_FILTER")) {
            this.filterName = json.getString("KEY_FILTER");
        }
        //load value
        if (json.has("KEY_SOURCE_VALUE")) {
            this.sceneName = json.getString("KEY_SOURCE_VALUE");
            // A stored scene name that equals the localized not-connected message, ignoring case,
            // is cleared, so that text is never looked up as a scene.
            if (this.sceneName.equalsIgnoreCase(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"))) {
                this.sceneName = "";
            }
        }
        // Any key that is missing leaves the current field unchanged, so partial JSON keeps
        // defaults such as visibility on.
        if (json.has("KEY_VISIBILITY")) {
            this.isVisibilityOn = json.getBoolean("KEY_VISIBILITY");
        }

        if (json.has("kIEn")) {
            // optBoolean falls back to true when the stored value cannot be read as a boolean.
            this.setEnabled(json.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // Example: with scene Main, filter Blur and visibility on, the result is the bracketed
        // title followed by Scene: Main - Filter: Blur to state: VISIBLE.
        return "[" + getTitle() + "] " + this.getName2();
    }

    // key
    public void setFilter(String filter) {
        // The filter dropdown handlers call this with the entry the user picked.
        this.filterName = filter;
    }

    // value
    public void setSource(String source) {
        // Changes only the scene name. The scene handlers also clear filterName and refresh the
        // filter list themselves.
        this.sceneName = source;
    }

    public String getSource() {
        return sceneName;
    }

    public void setVisible(boolean isVisible) {
        this.isVisibilityOn = isVisible;
    }

    @Override
    public String getTitle() {
        return "OBS Turn Filter";
    }

    @Override
    public String getName2() {
        String on = isVisibilityOn ? "VISIBLE" : "HIDDEN";
        return "Scene: " + this.sceneName + " - Filter: " + this.filterName + " to state: " + on;
    }

    @Override
    public Color getColor() {
        // openSourcePicker uses the same theme slot 9, so the picker window matches this row.
        return ThemeSchemes.colorAt(9);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.altColorAt(9);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public HBox buildRow(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // The colors are converted before the cache check, so a cached row keeps the colors it was
        // first built with.
        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());

        // The row is built once and then reused; later calls return it as it is and ignore their
        // size and radius arguments.
        if (this.row != null) {
            return this.row;
        }

        row = new HBox(0f);

        Label titleLabel = new Label(Messages.getMessage("ObsSetSceneFilterVisibility.prefix"));
        // Example: radiusTop 10 and radiusBottom 8 give -fx-background-radius: 10 0 0 8. JavaFX
        // reads the corners clockwise from top-left, so only the top-left and bottom-left corners
        // are rounded.
        titleLabel.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";-fx-background-radius: ")
                .append(radiusTop)
                .append(" 0 0 ")
                .append(radiusBottom)
                .append("; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;")
                .toString());
        row.getChildren().add(titleLabel);

        StackPane labelCanvas = new StackPane();
        labelCanvas.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;")
                .toString());

        // The scene is picked through a separate window instead of a list; the field shows the
        // current sceneName.
        filterControl = new DropdownField(new PickerOpenHandler(this));
        filterControl.setColors(altColor, color);
        filterControl.setDisplayText(this.sceneName);
        labelCanvas.getChildren().add(filterControl);
        // The refresh is queued with Platform.runLater, so it runs after filterCombo is replaced
        // below and fills the new dropdown.
        if (this.sceneName != null && !this.sceneName.isEmpty()) {
            refreshFilterList();
        }
        row.getChildren().add(labelCanvas);

        Label listLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.filter_prefix"));
        listLabel.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;")
                .toString());
        row.getChildren().add(listLabel);

        StackPane listCanvas = new StackPane();
        listCanvas.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;")
                .toString());

        // Replaces any earlier filter dropdown; the FilterCell factory and FilterSelectHandlerAlt
        // tie it to this action.
        filterCombo = new ComboBox();
        filterCombo.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(altColor)
                .append(";")
                .append(
                        "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;")
                .toString());
        filterCombo.setCellFactory((c) -> new FilterCell(this, altColor));
        filterCombo.setOnAction(new FilterSelectHandlerAlt(this));
        filterCombo.getItems().addAll(scenes);

        // Queued on the JavaFX thread; it clears the list and fills it from the chosen scene's
        // filters.
        refreshFilterList();

        listCanvas.getChildren().add(filterCombo);
        row.getChildren().add(listCanvas);

        StackPane visibilityCanvas = new StackPane();
        // Only the right corners are rounded, closing the row that the left-rounded title label
        // opens.
        visibilityCanvas.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;")
                .toString());

        visibilityCombo = new ComboBox();
        visibilityCombo.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(altColor)
                .append(";")
                .append(
                        "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;")
                .toString());
        visibilityCombo.setCellFactory((c) -> new VisibilityCell(this, altColor));
        visibilityCombo.setOnAction(new VisibilityChangeHandler(this));
        // True shows as On and false as Off; VisibilityChangeHandler maps the choice back the same
        // way.
        visibilityCombo.setValue(isVisibilityOn ? "On" : "Off");
        visibilityCombo.getItems().add("On");
        visibilityCombo.getItems().add("Off");
        visibilityCanvas.getChildren().add(visibilityCombo);

        row.getChildren().add(visibilityCanvas);

        // Each child gets the same top and bottom margin, so every piece of the row lines up
        // vertically.
        HBox.setMargin(titleLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(listLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(labelCanvas, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(visibilityCanvas, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(listCanvas, new Insets(marginTop, 0, marginBottom, 0));
        return row;
    }

    @Override
    public Pane createExtraPane() {
        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());
        // Unlike buildRow, this row is built again on every call and is not cached.
        HBox row = new HBox(0f);

        Label titleLabel = new Label(Messages.getMessage("ObsSetSceneFilterVisibility.hold_prefix"));
        titleLabel.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;")
                .toString());
        row.getChildren().add(titleLabel);

        StackPane labelCanvas = new StackPane();
        labelCanvas.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;")
                .toString());

        // Scene dropdown; its items arrive later from SceneListLoader, while the current sceneName
        // is set as its value straight away.
        combo = new ComboBox();
        combo.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(altColor)
                .append(";")
                .append(
                        "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;")
                .toString());
        combo.setCellFactory((c) -> new SceneCell(this, altColor));
        combo.setOnAction(new SceneChangeHandler(this));

        Platform.runLater(new SceneListLoader(this));
        combo.setValue(this.sceneName);

        labelCanvas.getChildren().add(combo);
        // Filters are loaded only when a scene is already chosen.
        if (this.sceneName != null && !this.sceneName.isEmpty()) {
            refreshFilterList();
        }
        row.getChildren().add(labelCanvas);

        Label listLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.filter_prefix"));
        listLabel.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;")
                .toString());
        row.getChildren().add(listLabel);

        StackPane listCanvas = new StackPane();
        listCanvas.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(color)
                .append(";")
                .append(
                        "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;")
                .toString());

        // Replaces filterCombo, so after this call the handlers work on this row's filter dropdown
        // and not on buildRow's.
        filterCombo = new ComboBox();
        filterCombo.setStyle(new StringBuilder()
                .append("-fx-background-color: ")
                .append(altColor)
                .append(";")
                .append(
                        "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;")
                .toString());
        filterCombo.setCellFactory((c) -> new FilterCellAlt(this, altColor));
        filterCombo.setOnAction(new FilterSelectHandler(this));
        filterCombo.getItems().addAll(scenes);

        refreshFilterList();

        listCanvas.getChildren().add(filterCombo);
        row.getChildren().add(listCanvas);
        return row;
    }

    final void refreshFilterList() {
        // Always defers to the JavaFX thread, so it can be called from any thread. Each call
        // queues its own refresh, and each refresh clears and refills the list.
        Platform.runLater(new FilterListRefresher(this));
    }

    protected void openSourcePicker() {
        // With no scene names there is nothing to pick, so the localized not-connected message is
        // shown instead.
        if (ObsManager.getInstance().getSceneNames().size() < 1) {
            Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
            return;
        }
        String color = Colors.fromFxColor(ThemeSchemes.colorAt(9));
        String altColor = Colors.fromFxColor(ThemeSchemes.altColorAt(9));

        // Opens a 400 by 200 window listing ObsManager's scene names; the callback receives the
        // chosen name.
        SelectorStage stage = new SelectorStage(
                400,
                200,
                color,
                altColor,
                ObsManager.getInstance().getSceneNames(),
                selectedValue -> {
                    // The old filter belongs to the previous scene, so it is cleared before the
                    // new scene is stored, shown in the field and queued for a filter reload.
                    filterName = "";
                    this.setSource(selectedValue);
                    filterControl.setDisplayText(selectedValue);
                    refreshFilterList();
                }
        );

        // filterControl is assigned in buildRow, which also attaches the PickerOpenHandler that
        // calls this method.
        ThreadUtils.positionStage(stage, 400, 400, filterControl);
        stage.initOwner(MainStage.instance);

        stage.show();
    }

    public void refreshSourceSelector() {
        // Does nothing until buildRow has created the picker field.
        if (filterControl != null) {
            filterControl.setDisplayText(this.getSource());
        }
    }


    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // Delegates to buildRow, so every call returns the same cached row.
        return this.buildRow(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }

}
