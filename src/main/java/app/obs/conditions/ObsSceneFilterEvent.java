/*
 * Event condition that matches state-awareness events reporting a filter's visibility on an OBS
 * scene. The scene name, the filter name and the expected visibility are kept in fields and
 * persisted through toJson and loadJson. runAction hands the event's key and value to matches.
 * matches rebuilds the expected key from the filter-visibility state id, the scene and the filter,
 * then compares the reported value with "Visible". buildEditor lays out a row with a scene picker
 * that opens a selector dialog, a filter combo filled later on the FX thread from the scene's
 * filters, and an On/Off combo. Choosing a new scene clears the filter and reloads that list.
 */
package app.obs.conditions;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.AppStates;
import app.core.state.StateAwarenessEvent;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.obs2.SourceFilter;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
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

public class ObsSceneFilterEvent extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
        IS_ALLOWED_IN = new HashSet<>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);
    }

    /**
     * Stays "" until loadJson, setFilterName or the filter combo sets it. It is part of the state
     * key tested in matches.
     */
    String filterName = "";

    String sourceName = "";

    /**
     * Expected visibility. It defaults to true, so a new condition waits for the filter to become
     * visible.
     */
    private boolean visible = true;



    private ArrayList<String> filterNames = new ArrayList<>();

    /**
     * Both combos are replaced on each buildEditor call, so refreshFilterList and the scene dialog
     * act on the row built most recently.
     */
    ComboBox<String> filterCombo = new ComboBox<>();

    ComboBox<String> visibilityCombo = new ComboBox<>();

    public ObsSceneFilterEvent() {
        super();
        setProperty("link_ref", "obs-when-scene-filter-visibility");

    }

    @Override
    public String getType() {
        // Reports the general state-awareness type, so this condition receives all such events and
        // narrows them by key in matches.
        return "ON_STATE_AWARENESS_CHANGE";
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void execute(StringMap key2V) {

    }

    @Override
    public int runAction(Config event, Page currentPage, int c, int r, StringMap elements,
            ClientConnection connection) {
        if (event instanceof StateAwarenessEvent) {
            StateAwarenessEvent ev = (StateAwarenessEvent) event;
            if (ev != null) {
                String key = ev.getStateKey();
                String state = ev.getStateValue();
                // A match gives 1 and anything else gives 2, the same convention the other
                // conditions use.
                boolean match = matches(key, state);
                if (match)
                    return 1;
                else
                    return 2;
            }
        }

        return 2;
    }


    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "OBS_SCENE_FILTER_EVENT");

        json.put("KEY_SOURCE_VALUE", sourceName);
        json.put("KEY_FILTER", filterName);
        // Visibility is written as a JSON boolean and is read back with getBoolean.
        json.put("KEY_VISIBILITY", visible);

        return json;
    }

    @Override
    public void loadJson(String json) {

        JSONObject jObj = new JSONObject(json);
        // Each key is optional. A missing key keeps the current value, so the defaults "", "" and
        // true survive partial JSON.
        if (jObj.has("KEY_FILTER"))
            filterName = jObj.getString("KEY_FILTER");
        if (jObj.has("KEY_SOURCE_VALUE"))
            sourceName = jObj.getString("KEY_SOURCE_VALUE");
        if (jObj.has("KEY_VISIBILITY"))
            visible = jObj.getBoolean("KEY_VISIBILITY");

    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    public void setFilterName(String filterName) {
        // A null value leaves the current name in place, so a combo reporting no value does not
        // wipe the stored filter.
        if (filterName != null)
            this.filterName = filterName;
    }

    public void setSourceName(String name) {
        sourceName = name;

    }

    public String getFilterName() {
        return filterName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setVisible(boolean selected) {
        visible = selected;
    }

    @Override
    public String getTitle() {
        return "When OBS Scene Filter";
    }

    @Override
    public String getName2() {
        // Example: the scene "Main", the filter "Blur" and visible false give "Scene: Main -
        // Filter: Blur is HIDDEN".
        String vis = visible ? "VISIBLE" : "HIDDEN";
        return "Scene: " + sourceName + " - Filter: " + filterName + " is " + vis;
    }


    @Override
    public Color getColor() {
        return ThemeColors.colorAt(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColorAt(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }


    @Override
    public boolean isEvent() {
        return true;
    }

    public HBox buildEditor(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {

        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        HBox obsEditPane = new HBox(0);
        Label label = new Label(getTitle());
        // Only this label rounds its top-left corner and only the visibility pane rounds its
        // top-right corner, so the five parts read as one block.
        label.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 20;" +
                "-fx-text-fill: #ffffff;");
        obsEditPane.getChildren().add(label);

        StackPane sourcePane = new StackPane();
        sourcePane.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-text-fill: #ffffff;");

        // Clicking the field opens a separate scene selector dialog instead of an inline list.
        sourcePicker = new DropdownField(new DropdownListener() {
            @Override
            public void onClick(DropdownField control) {
                showSourcePicker();
            }
        });
        sourcePicker.setColors(altColor, color);
        sourcePicker.setDisplayText(sourceName);

        sourcePane.getChildren().add(sourcePicker);

        obsEditPane.getChildren().add(sourcePane);

        StackPane filterPane = new StackPane();
        filterPane.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        filterCombo = new ComboBox<>();
        filterCombo.setStyle("-fx-background-color: " + altColor + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        filterCombo.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + altColor + ";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });
        // Each selection is written straight into filterName. There is no separate apply step.
        filterCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                setFilterName(filterCombo.getValue());
            }
        });
        filterCombo.getItems().addAll(filterNames);
        // The stored name is shown at once, before the asynchronous refresh below replaces the
        // items.
        filterCombo.setValue(filterName);

        // Runs later on the FX thread, after this row has been built.
        refreshFilterList();

        filterPane.getChildren().add(filterCombo);
        obsEditPane.getChildren().add(filterPane);

        Label turnedLabel = new Label("becomes turned");
        turnedLabel.setStyle("-fx-background-color: " + color + ";" +
                "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;" +
                "-fx-padding: 0 0 0 0;" +
                "-fx-text-fill: #ffffff;");
        obsEditPane.getChildren().add(turnedLabel);
        // Switch pane

        StackPane visibilityPane = new StackPane();
        visibilityPane.setStyle("-fx-background-color: " + color + ";" +
                "\t-fx-pref-height: 36px;" +
                "-fx-padding: 0 10 0 10;" +
                "-fx-background-radius: 0 10 0 0;" +
                "-fx-text-fill: #ffffff;");

        visibilityCombo = new ComboBox<>();
        visibilityCombo.setStyle("-fx-background-color: " + altColor + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        visibilityCombo.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    setText(item);
                    setStyle("-fx-background-color: " + altColor + ";");
                } else {
                    setText(null);
                    setStyle(null);
                }
            }
        });

        visibilityCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // "On" maps to true, and any other choice maps to false.
                setVisible(visibilityCombo.getValue().equals("On"));
            }
        });

        // The value is set before the two items exist, which a ComboBox allows, so the stored
        // state shows right away.
        visibilityCombo.setValue(visible ? "On" : "Off");
        visibilityCombo.getItems().add("On");
        visibilityCombo.getItems().add("Off");

        visibilityPane.getChildren().add(visibilityCombo);

        obsEditPane.getChildren().add(visibilityPane);

        // Every part gets the same top and bottom margins so all five line up in one row.
        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(turnedLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(filterPane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(sourcePane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(visibilityPane, new Insets(marginTop, 0, marginBottom, 0));

        return obsEditPane;
    }

    private void refreshFilterList() {

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                // Clearing first means repeated refreshes do not duplicate filter names.
                filterCombo.getItems().clear();
                ArrayList<SourceFilter> filters = ObsManager.getInstance().findScene(sourceName).getFilters();
                // Order of precedence: a stored filter name is kept; otherwise a scene without
                // filters shows the "no filters" message; otherwise the scene's first filter is
                // preselected. A value change fires the combo's action handler, so that first
                // filter is also written into filterName.
                if (!ThreadUtils.isNullOrEmpty(filterName)) {
                    filterCombo.setValue(filterName);
                } else if (filters.size() < 1 && ThreadUtils.isNullOrEmpty(filterName)) {
                    filterCombo.setValue(Messages.getMessage("Obs.scene_has_no_filters"));
                } else if (filters.size() > 0 && ThreadUtils.isNullOrEmpty(filterName)) {
                    filterCombo.setValue(filters.get(0).getName());
                }
                if (filters.size() > 0) {
                    for (SourceFilter filter : filters) {
                        filterCombo.getItems().add(filter.getName());
                    }
                }
            }
        });

    }

    public boolean matches(String key, String state) {
        // The expected key is the state id followed directly by the scene and filter names,
        // compared ignoring case. Example: the scene "Main" and the filter "Blur" expect the id
        // plus "MainBlur".
        if ((AppStates.obsFilterSourceVisibility.id + sourceName + filterName).equalsIgnoreCase(key)) {
            // we found candidate in states
            boolean eventFilterState = state.equalsIgnoreCase("Visible");
            // Holds exactly when the reported visibility equals the stored one. Example: "hidden"
            // with visible false gives true, and "Visible" with visible false gives false.
            if ((eventFilterState && visible) || (!eventFilterState && !visible))
                return true;
            else
                return false;
        }

        else return false;

    }
    /**
     * Set only by buildEditor, so refreshSourcePicker skips the update until an editor exists.
     */
    private DropdownField sourcePicker;

    final void showSourcePicker() {
        String background = Colors.fromFxColor(ThemeColors.colorAt(0));
        String accent = Colors.fromFxColor(ThemeColors.altColorAt(0));
        SelectorStage dialog = new SelectorStage(400, 200,
                background, accent,
                ObsManager.getInstance().getSceneChoices(), (String result) -> {
                    // The filter is cleared in both the combo and the field before the refresh.
                    // Otherwise refreshFilterList would keep the old scene's filter name instead
                    // of preselecting the new scene's first filter.
                    setSourceName(result);
                    sourcePicker.setDisplayText(result);
                    filterCombo.setValue("");
                    filterName = "";
                    refreshFilterList();
                });
        // The dialog is placed relative to the picker and owned by the main window.
        ThreadUtils.positionDialog(dialog, 400, 400, sourcePicker);
        dialog.initOwner(MainStage.instance);
        dialog.show();
    }

    public void refreshSourcePicker() {
        if (sourcePicker != null) {
            sourcePicker.setDisplayText(getSourceName());
        }
    }

    @Override
    public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
        // Builds a new editor row on every call.
        return buildEditor(width, marginTop, marginBottom, radiusTop, radiusBottom);
    }

}
