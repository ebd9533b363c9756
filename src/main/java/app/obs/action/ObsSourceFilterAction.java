/*
 * Defines an action that switches one named filter on an OBS source on or off, and builds the
 * JavaFX rows used to configure it. The chosen source, filter and on/off flag are held in
 * sourceName, filterName and visible. The row widgets and the small handler classes in this
 * package write into these fields. refreshFilters queues a refresher on the JavaFX thread whenever
 * the source changes. execute applies the stored flag, while onShow and onHide force the filter on
 * or off. When connected, all three look for a scene item first and then a plain source. toJson
 * and loadJson round-trip the three fields plus the enabled flag under matching keys.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs.items.SceneItem;
import app.obs2.ObsManager;
import app.obs2.ObsSource;
import app.obs2.SourceFilter;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsSourceFilterAction extends Action2 {


	/**
	 * Static set of five integer codes, filled once when the class loads and shared by every
	 * instance.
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
     * Only the link reference is set here. The selection fields start with an empty source and
     * filter and with visible set to true, as declared below.
     */
    public ObsSourceFilterAction() {
        setProperty("link_ref", "obs-source-filter");
    }

    /**
     * Name of the filter to switch. It is empty until picked from a combo or loaded from JSON, and
     * it is cleared whenever a new source is chosen.
     */
    String filterName = "";
    /**
     * Name of the source or scene whose filter is switched. It is set from the picker, the source
     * combo or JSON.
     */
    String sourceName = "";
    /**
     * Built only by createExtraPane, so it stays null for rows made by buildRow. SourceListLoader
     * and SourceComboHandler read it.
     */
    ComboBox<String> sourceCombo;
    /**
     * Replaced by a fresh ComboBox each time buildRow or createExtraPane runs, and the handlers
     * read whichever instance is current.
     */
    ComboBox<String> filterCombo = new ComboBox<>();
    ComboBox<String> visibilityCombo = new ComboBox<>();

    /**
     * Target state for execute: true turns the filter on and false turns it off. onShow and onHide
     * ignore it.
     */
    private boolean visible = true;
    /**
     * Set by buildRow. openSourcePicker writes the chosen name onto it, so buildRow must have run
     * before the picker opens.
     */
    private DropdownField chooserButton;

    @Override
    public void dispose() {
        // Each combo is emptied, loses its cell factory and is nulled before the base class
        // disposes. The null checks let this run after only one of the row builders, or a second
        // time.
        if (sourceCombo != null) {
            sourceCombo.getItems().clear();
            sourceCombo.setCellFactory(null);
            sourceCombo = null;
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
    public void execute(final StringMap dynamicValues) {
        // When connected, the name is first looked up as a scene item. If none matches, it is
        // looked up as a plain source, and an error naming the source is logged only if both
        // lookups fail.
        if (ObsManager.getInstance().isConnected()) {
            SceneItem item = ObsManager.getInstance().findSceneItem(sourceName);
            if (item != null) {
                // The item must carry a filter called filterName, because getFilter's result is
                // used directly.
                item.getFilter(filterName).setFilterEnabled(visible);
            } else {
                //Source is not a scene source item.
                ObsSource source = ObsManager.getInstance().findSourceByName(sourceName);
                if (source != null) {
                    SourceFilter filter = source.findFilter(filterName);
                    filter.setFilterEnabled(visible);
                } else {
                    Logger.getInstance().logError("OBS", "Could not set visibility of source filter. Filter not found: "+sourceName);
                }
            }
        } else {
            // Offline, findSourceOrScene and findFilter are chained directly, so both lookups must
            // succeed for the call to complete.
            ObsManager.getInstance().findSourceOrScene(sourceName).findFilter(filterName).setFilterEnabled(visible);
        }
    }

    @Override
    public void onShow() {
        // Uses the same lookup order as execute, but the filter is always switched on, whatever
        // visible holds.
        if (ObsManager.getInstance().isConnected()) {
            SceneItem item = ObsManager.getInstance().findSceneItem(sourceName);
            if (item != null) {
                item.getFilter(filterName).setFilterEnabled(true);
            } else {
                //Source is not a scene source item.
                ObsSource source = ObsManager.getInstance().findSourceByName(sourceName);
                if (source != null) {
                    SourceFilter filter = source.findFilter(filterName);
                    filter.setFilterEnabled(true);
                } else {
                    Logger.getInstance().logError("OBS", "Could not set visibility of source filter. Filter not found: "+sourceName);
                }
            }
        } else {
            ObsManager.getInstance().findSourceOrScene(sourceName).findFilter(filterName).setFilterEnabled(true);
        }
    }

    @Override
    public void onHide() {
        // Mirror of onShow: the lookup order is the same, and the filter is always switched off.
        if (ObsManager.getInstance().isConnected()) {
            SceneItem item = ObsManager.getInstance().findSceneItem(sourceName);
            if (item != null) {
                item.getFilter(filterName).setFilterEnabled(false);
            } else {
                //Source is not a scene source item.
                ObsSource source = ObsManager.getInstance().findSourceByName(sourceName);
                if (source != null) {
                    SourceFilter filter = source.findFilter(filterName);
                    filter.setFilterEnabled(false);
                } else {
                    Logger.getInstance().logError("OBS", "Could not set visibility of source filter. Filter not found: "+sourceName);
                }
            }
        } else {
            ObsManager.getInstance().findSourceOrScene(sourceName).findFilter(filterName).setFilterEnabled(false);
        }
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // These keys match the ones loadJson reads, so the enabled flag, source, filter and
        // visibility round-trip. The type key is written but not read back.
        JSONObject retObj = new JSONObject();
        retObj.put("KEY_TYPE", "OBS_SET_SOURCE_FILTER_ACTION");
        retObj.put("kIEn", this.isEnabled());
        retObj.put("KEY_SOURCE_VALUE", sourceName);
        retObj.put("KEY_FILTER", filterName);
        retObj.put("KEY_VISIBILITY", this.visible);
        return retObj;
    }

    @Override
    public void loadJson(String jsonString) {
        // Each key is optional. A missing key leaves the current field value in place, so partial
        // JSON overrides only what it contains.
        JSONObject json = new JSONObject(jsonString);
        if (json.has("KEY_FILTER")) {
            filterName = json.getString("KEY_FILTER");
        }
        if (json.has("KEY_SOURCE_VALUE")) {
            sourceName = json.getString("KEY_SOURCE_VALUE");
            // A source name equal to the localized not-connected message, ignoring case, is
            // treated as no source and stored as empty.
            if (sourceName.equalsIgnoreCase(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"))) {
                sourceName = "";
            }
        }
        if (json.has("KEY_VISIBILITY")) {
            this.visible = json.getBoolean("KEY_VISIBILITY");

        }
        if (json.has("kIEn")) {
            // Falls back to true when the stored value cannot be read as a boolean, since the has
            // check already covers a missing key.
            setEnabled(json.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        // Example: source Cam, filter Blur and visible false give "[OBS Turn Filter] Source: Cam -
        // Filter: Blur to state: HIDDEN".
        return "[" + this.getTitle() + "] " + this.getName2();
    }

    public void setFilter(String filterName) {
        this.filterName = filterName;
    }

    public void setSource(String sourceName) {
        this.sourceName = sourceName;
    }

    public void setVisible(boolean value) {
        this.visible = value;
    }

    @Override
    public String getTitle() {
        return "OBS Turn Filter";
    }

    @Override
    public String getName2() {
        final String vis = (this.visible) ? "VISIBLE" : "HIDDEN";
        return "Source: " + this.sourceName + " - Filter: " + this.filterName + " to state: " + vis;
    }

    @Override
    public Color getColor() {
        // Theme colour slot 9. buildRow and createExtraPane turn it and getAltColor into CSS
        // strings, and openSourcePicker reads the same slot directly.
        return ThemeColors.color(9);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.altColor(9);
    }

    @Override
    public boolean isEdit() {
        return false;
    }


    /**
     * Builds the label-pane row: prefix label, source picker button, filter combo and On/Off
     * combo. radiusTop and radiusBottom round the left label, and width is unused.
     */
    public HBox buildRow(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {

        // color1 paints the row segments, while color2 paints the combo bodies and their list
        // cells.
        final String color1=Colors.fromFxColor(getColor());
        final String color2=Colors.fromFxColor(getAltColor());

        final HBox hBox = new HBox(0);

        // Only the left corners of this leading label are rounded, top-left by radiusTop and
        // bottom-left by radiusBottom. paneVisibility rounds the right end of the row.
        final Label obsTurnSourceFilterLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.prefix"));
        obsTurnSourceFilterLabel.setStyle(
        		"-fx-background-color: "+color1+";"+
                "-fx-background-radius: "+radiusTop+" 0 0 "+radiusBottom+"; -fx-pref-height: 36px;"+
        		"-fx-padding: 0 0 0 20;"+
                "-fx-text-fill: #ffffff;");
        hBox.getChildren().add(obsTurnSourceFilterLabel);


        final StackPane paneSetSource = new StackPane();
        paneSetSource.setStyle(
        		"-fx-background-color: "+color1+";"+
				"\t-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;"+
                "-fx-text-fill: #ffffff;");
        // The source is chosen through a popup rather than a combo. The button shows the current
        // sourceName, which may be empty.
        chooserButton = new DropdownField(new ChooserClickListener(this));
        chooserButton.setColors(color2, color1);
        chooserButton.setDisplayText(sourceName);

        paneSetSource.getChildren().add(chooserButton);
        hBox.getChildren().add(paneSetSource);
        
        final Label obsTurnSourceLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.filter_prefix"));
        obsTurnSourceLabel.setStyle(
                "-fx-background-color: "+color1+";"+
                "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"+
                "-fx-padding: 0 0 0 0;"+
                "-fx-text-fill: #ffffff;");
        hBox.getChildren().add(obsTurnSourceLabel);


        final StackPane paneFilter = new StackPane();
        paneFilter.setStyle(
        		"-fx-background-color: "+color1+";"+
				"\t-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;"+
                "-fx-background-radius: 0 0 0 0;"+
                "-fx-text-fill: #ffffff;");
        // A fresh combo replaces the field's previous instance, so the handlers of earlier rows
        // now read this one.
        filterCombo = new ComboBox<>();
        filterCombo.setStyle("-fx-background-color: " + color2 + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        filterCombo.setCellFactory((ListView<String> list) -> new FilterColorCell(this,color2));

        // A picked filter name goes straight into filterName. refreshFilters then queues a
        // SourceFilterListRefresher on the JavaFX thread for the current source.
        filterCombo.setOnAction(new FilterComboAltHandler(this));
        refreshFilters();
        paneFilter.getChildren().add(filterCombo);
        hBox.getChildren().add(paneFilter);

        final StackPane paneVisibility = new StackPane();
        paneVisibility.setStyle(
        		"-fx-background-color: "+color1+";"+
				"\t-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;"+
                "-fx-background-radius: 0 10 10 0;"+
                "-fx-text-fill: #ffffff;");
        visibilityCombo = new ComboBox<>();
        visibilityCombo.setStyle("-fx-background-color: " + color2 + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        visibilityCombo.setCellFactory((ListView<String> list) -> new OnOffColorCell(this,color2));
        visibilityCombo.setOnAction(new OnOffVisibilityHandler(this));
        
        // OnOffVisibilityHandler is already attached, so any action this setValue raises just
        // writes the same "On" or "Off" state back into visible. The value is set before the two
        // items are added.
        visibilityCombo.setValue((visible)?"On":"Off");
		visibilityCombo.getItems().add("On");
		visibilityCombo.getItems().add("Off");

		paneVisibility.getChildren().add(visibilityCombo);
        hBox.getChildren().add(paneVisibility);

		// Every segment gets the same top and bottom margin so that the 36px pieces line up in one
		// band.
		HBox.setMargin(obsTurnSourceFilterLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(obsTurnSourceLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(paneFilter, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(paneSetSource, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(paneVisibility, new Insets(marginTop, 0, marginBottom, 0));
        return hBox;
    }


    @Override
    public Pane createExtraPane() {
        // Colours are computed before the cache check. A row built earlier is returned unchanged,
        // so the widgets are built only once per action.
        final String color1=Colors.fromFxColor(getColor());
        final String color2=Colors.fromFxColor(getAltColor());
        if(row!=null) {
            return row;
        }
        row = new HBox(0);
        
        // Here both left corners of the label are fixed at 10, and the filter pane closes the
        // right end, so this row has no On/Off segment.
        final Label obsTurnSourceFilterLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.hold_prefix"));
		obsTurnSourceFilterLabel.setStyle(
				"-fx-background-color: "+color1+";"+
						"-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;"+
						"-fx-padding: 0 0 0 20;"+
						"-fx-text-fill: #ffffff;");
        row.getChildren().add(obsTurnSourceFilterLabel);

        final StackPane paneSetSource = new StackPane();
        paneSetSource.setStyle(
        		"-fx-background-color: "+color1+";"+
				"\t-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;"+
                "-fx-text-fill: #ffffff;");
        // Unlike buildRow, this row picks the source from a combo. SourceListLoader appends its
        // items later on the JavaFX thread, while the current sourceName is set as its value at
        // once.
        sourceCombo = new ComboBox<>();
        sourceCombo.setStyle("-fx-background-color: " + color2 + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        sourceCombo.setCellFactory((ListView<String> list) -> new SourceColorCell(this,color2));

        // SourceComboHandler clears filterName before storing the new source, so a filter from the
        // old source is never kept.
        sourceCombo.setOnAction(new SourceComboHandler(this));
        Platform.runLater(new SourceListLoader(this));
        sourceCombo.setValue(sourceName);
        
        paneSetSource.getChildren().add(sourceCombo);
        row.getChildren().add(paneSetSource);
        
        // An empty or null source skips this first refresh, but the refresh below runs regardless.
        if (sourceName != null && !sourceName.isEmpty()) {
            refreshFilters();
        }


        final Label obsTurnSourceLabel = new Label(Messages.getMessage("ObsSetSourceFilterVisibility.filter_prefix"));
        obsTurnSourceLabel.setStyle(
                "-fx-background-color: "+color1+";"+
                "-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;"+
                "-fx-padding: 0 0 0 0;"+
                "-fx-text-fill: #ffffff;");
        row.getChildren().add(obsTurnSourceLabel);


        final StackPane paneFilter = new StackPane();
        paneFilter.setStyle(
        		"-fx-background-color: "+color1+";"+
				"\t-fx-pref-height: 36px;"+
				"-fx-padding: 0 10 0 10;"+
                "-fx-background-radius: 0 10 10 0;"+
                "-fx-text-fill: #ffffff;");
        filterCombo = new ComboBox<>();
        filterCombo.setStyle("-fx-background-color: " + color2 + ";" +
                "-fx-background-radius: 10 10 10 10;" +
                "-fx-border-width: 0px;" +
                "-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        // A picked filter name goes into filterName through FilterComboHandler, which behaves the
        // same as the handler buildRow uses.
        filterCombo.setCellFactory((ListView<String> list) -> new FilterNameCell(this,color2));
        filterCombo.setOnAction(new FilterComboHandler(this));
        refreshFilters();

        paneFilter.getChildren().add(filterCombo);
        row.getChildren().add(paneFilter);

        return row;
    }


    final void refreshFilters() {
        // Posts a new SourceFilterListRefresher to Platform.runLater, so the work runs later on
        // the JavaFX application thread even when this is called from that thread.
        Platform.runLater(new SourceFilterListRefresher(this));
    }

    protected void openSourcePicker() {
            // If no scene names are known, an info dialog shows the not-connected message and no
            // picker opens.
            if (ObsManager.getInstance().getSceneNames().size() < 1) {
                Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
                return;
            }
            final ArrayList<String> list = new ArrayList<>();
            // The list is built from source names, whether connected or offline.
            list.addAll(ObsManager.getInstance().getSourceNames());

            final String color1 = Colors.fromFxColor(ThemeColors.color(9));
            final String color2 = Colors.fromFxColor(ThemeColors.altColor(9));
            // On selection, the new source is stored and shown on chooserButton. The old
            // filterName is cleared because it belongs to the previous source, and the filter list
            // is refreshed.
            final SelectorStage fileSelector = new SelectorStage(400, 200, color1, color2, list, (String v) -> {
                setSource(v);
                chooserButton.setDisplayText(v);
                filterName = "";
                refreshFilters();
            });
            // The selector stage is placed near chooserButton and owned by MainStage.instance
            // before it is shown.
            ThreadUtils.placeNear(fileSelector, 400, 400, chooserButton);
            fileSelector.initOwner(MainStage.instance);
            fileSelector.show();
    }

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// The label pane is always the full buildRow row with the On/Off combo, while
		// createExtraPane builds the shorter variant without it.
		return buildRow(width, marginTop, marginBottom, radiusTop, radiusBottom);
	}


}
