/*
 * Stores a target, meaning a bridge id, a light or group id and a source type (1 light, 2 room, 3
 * zone), plus a brightness percentage, and sends {"bri": n} to the bridge by HTTP PUT from execute
 * or onScale. Two editors, createConnectorPane and buildRow (reached through createLabelPane),
 * each build bridge, type and light combo boxes into the shared fields. The handler classes,
 * refreshLightItems and selectLight read those fields, so one editor must be built before they
 * run. Each bridge lookup falls back to the first known bridge when the stored id is not found.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.ui.NumericSpinner;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.util.Colors;
import app.util.HttpRequests;

import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class HueSetBrightnessAction extends Action2 {
    /**
     * Filled once by the static initializer at the end of the class.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    /**
     * These three fields are replaced each time createConnectorPane or buildRow runs, so handlers
     * and refreshes act on the most recently built editor.
     */
    ComboBox<String> bridgeCombo;
    ComboBox<String> typeCombo;
    ComboBox<String> lightCombo;
    /**
     * Only buildRow sets this; the connector pane has no spinner.
     */
    private NumericSpinner brightnessSlider;
    private int brightnessLimit = 100;

    /**
     * The properties describe the action to the host, and the values below are the per-instance
     * settings: no bridge, no light, type 1 (a single light) and 50 percent.
     */
    public HueSetBrightnessAction() {
        setProperty("kActionType", "HUE_LIGHT_SET_BRIGHTNESS_ACTION");
        setProperty("kName", "Set Philips Hue Source Brightness");
        setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_brightness"));
        setProperty("kCI", Integer.valueOf(15));
        setProperty("kColorIndex", Integer.valueOf(12));
        setProperty("kIsEvent", Boolean.valueOf(false));
        setProperty("kIsEdit", Boolean.valueOf(false));
        setProperty("kISC", Boolean.valueOf(true));
        setProperty("link_ref", "hue-set-brightness");
        setProperty("orderNr", Integer.valueOf(3));

        setValue("kB", "");
        setValue("KEY_LIGHT_NAME_VALUE", "");
        setValue("KEY_LIGHT_ID_VALUE", "");
        setValue("KEY_LIGHT_SOURCE_TYPE_VALUE", Integer.valueOf(1));
        setValue("KEY_BRIGHTNESS_CHANGE_VALUE", Integer.valueOf(50));
        // The 0 to 100 range with scale 1 matches the percentage that onScale converts to bridge
        // brightness.
        putValue("kRangeScale", Double.valueOf(1.0D));
        putValue("kRangeStart", Double.valueOf(0.0D));
        putValue("kRangeEnd", Double.valueOf(100.0D));
    }

    /**
     * Resolves the bridge from the stored id with the first-bridge fallback, and logs an error and
     * sends nothing when no bridge exists. The type picks the URL: the light state URL for 1, and
     * the group action URL for both rooms (2) and zones (3). Any other type sends nothing.
     */
    @Override
    public void execute(StringMap variables) {
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }
        // For a stored 50 the bridge receives 50 / 100 * 254 = 127.0, sent as 127. A stored 33
        // gives 83.82, which the int cast truncates to 83, and 100 gives 254.
        JSONObject json = new JSONObject();
        // percentage mapped onto the 0-254 brightness range
        json.put("bri", (int) (((Integer) getValue2("KEY_BRIGHTNESS_CHANGE_VALUE")).intValue() / 100.0F * 254.0F));
        if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 1) {
            HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        } else if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 2) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        } else if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 3) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        }
    }

    /**
     * Uses the same lookup, URL choice and request as execute, but takes the brightness from the
     * given value and leaves the stored percentage unchanged.
     */
    @Override
    public void onScale(double value) {
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }
        // A value of 75.0 gives 190.5, which the cast truncates to 190.
        JSONObject json = new JSONObject();
        // percentage mapped onto the 0-254 brightness range
        json.put("bri", (int) ((float) value / 100.0F * 254.0F));
        if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 1) {
            HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        } else if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 2) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        } else if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 3) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, (String) getValue2("KEY_LIGHT_ID_VALUE")), json.toString());
        }
    }

    @Override
    public String getType() {
        return "HUE_LIGHT_SET_BRIGHTNESS_ACTION";
    }

    /**
     * For a light named Desk at 50 percent this gives "[<title>] Desk with 50%", where the title
     * comes from getTitle.
     */
    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    /**
     * The id is the bridge IP as shown in the bridge combo, which refreshBridgeItems fills from
     * Bridge.getIp.
     */
    public void setBridgeId(String bridgeId) {
        putValue("kB", bridgeId);
    }

    public void setBrightnessValue(int brightness) {
        putValue("KEY_BRIGHTNESS_CHANGE_VALUE", Integer.valueOf(brightness));
    }

    public void setLightId(String lightId) {
        putValue("KEY_LIGHT_ID_VALUE", lightId);
    }

    public void setSourceType(int sourceType) {
        putValue("KEY_LIGHT_SOURCE_TYPE_VALUE", Integer.valueOf(sourceType));
    }

    /**
     * Joins the localized prefix with the label for the stored type. A type outside 1 to 3 falls
     * back to the kName property set in the constructor.
     */
    @Override
    public String getTitle() {
        if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 1) {
            return Messages.getMessage("Action.Hue_set_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
        }
        if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 2) {
            return Messages.getMessage("Action.Hue_set_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
        }
        if (((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue() == 3) {
            return Messages.getMessage("Action.Hue_set_brightness_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
        }
        return (String) getProperty("kName");
    }

    /**
     * The light name starts empty, so a new action yields " with 50%".
     */
    @Override
    public String getName2() {
        return (String) getValue2("KEY_LIGHT_NAME_VALUE") + " with " + getValue2("KEY_BRIGHTNESS_CHANGE_VALUE") + "%";
    }

    /**
     * Builds four segments in one row: a fixed prefix label rounded on the left, then the bridge,
     * type and light combos, with the light pane rounded on the right to close the shape. The
     * primary and secondary colors come from getColor and getAltColor as CSS color strings.
     */
    @Override
    public Pane createConnectorPane() {
        String primaryColor = Colors.fromRgbInt(getColor());
        String secondaryColor = Colors.fromRgbInt(getAltColor());
        HBox pane = new HBox(0.0D);
        Label prefixLabel = new Label(Messages.getMessage("HueSetBrightnessAction.prefix"));
        prefixLabel.setStyle("-fx-background-color: " + primaryColor + ";" + "-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        pane.getChildren().add(prefixLabel);
        StackPane bridgePane = new StackPane();
        bridgePane.setStyle("-fx-background-color: " + primaryColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        bridgeCombo = new ComboBox<String>();
        bridgeCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 10;" + "-fx-font-size: 13px;");
        // Dropdown entries use the secondary color, and the button cell shows the chosen bridge
        // with its icon.
        bridgeCombo.setCellFactory(cell -> new BridgeListCell(this, secondaryColor));
        bridgeCombo.setButtonCell(new BridgeButtonCell(this));
        bridgeCombo.setOnAction(new ConnectorBridgeChangeHandler(this));
        bridgeCombo.setValue((String) getValue2("kB"));
        bridgePane.getChildren().add(bridgeCombo);
        pane.getChildren().add(bridgePane);
        StackPane typePane = new StackPane();
        typePane.setStyle("-fx-background-color: " + primaryColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        typeCombo = new ComboBox<String>();
        typeCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
        typeCombo.setCellFactory(cell2 -> new ConnectorTypeListCell(this, secondaryColor));
        typeCombo.setOnAction(new TypeChangeHandler(this));
        // The labels are added in the order light, room, zone, which matches type codes 1, 2 and 3
        // as getTitle maps them.
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        typeCombo.setValue(HueResource.typeLabel(((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue()));
        // When typeLabel yields null or an empty label for the stored type, the light label is
        // used as the default.
        if (typeCombo.getValue() == null || typeCombo.getValue().isEmpty()) {
            typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
        }
        typePane.getChildren().add(typeCombo);
        pane.getChildren().add(typePane);
        StackPane lightPane = new StackPane();
        lightPane.setStyle("-fx-background-color: " + primaryColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        lightCombo = new ComboBox<String>();
        lightCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
        lightCombo.setCellFactory(cell3 -> new LightListCellAlt(this, secondaryColor));
        lightCombo.setOnAction(new ConnectorLightChangeHandler(this));
        lightCombo.setValue((String) getValue2("KEY_LIGHT_NAME_VALUE"));
        lightPane.getChildren().add(lightCombo);
        pane.getChildren().add(lightPane);
        HBox.setMargin(prefixLabel, new Insets(2.0D, 0.0D, 2.0D, 0.0D));
        HBox.setMargin(bridgePane, new Insets(2.0D, 0.0D, 2.0D, 0.0D));
        HBox.setMargin(typePane, new Insets(2.0D, 0.0D, 2.0D, 0.0D));
        HBox.setMargin(lightPane, new Insets(2.0D, 0.0D, 2.0D, 0.0D));
        // Order matters here. refreshBridgeItems may store the first bridge's IP when no bridge is
        // chosen, and refreshLightItems returns early while the stored bridge id is empty.
        refreshBridgeItems();
        refreshLightItems();
        return pane;
    }

    /**
     * Builds the editable row: title label, bridge, type and light combos, a brightness spinner
     * and a closing percent label. r and extra round the title label's top-left and bottom-left
     * corners, following the CSS order top-left, top-right, bottom-right, bottom-left, so r = 10
     * and extra = 0 round only the top-left. marginTop and marginBottom apply to all six segments.
     */
    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
        String mainColor = Colors.fromRgbInt(getColor());
        String secondaryColor = Colors.fromRgbInt(getAltColor());
        HBox box = new HBox(0.0D);
        // Unlike the connector pane's fixed prefix, the label shows the type-dependent title from
        // getTitle.
        Label label = new Label(getTitle());
        label.setStyle("-fx-background-color: " + mainColor + ";" + "-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;" + "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        box.getChildren().add(label);
        StackPane bridgePane = new StackPane();
        bridgePane.setStyle("-fx-background-color: " + mainColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        bridgeCombo = new ComboBox<String>();
        bridgeCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-padding: 0 0 0 10;" + "-fx-font-size: 13px;");
        bridgeCombo.setCellFactory(cell -> new BridgeRowListCell(this, secondaryColor));
        bridgeCombo.setButtonCell(new BridgeRowButtonCell(this));
        // Unlike the connector pane, the row uses BridgeChangeHandler, which stores the chosen IP
        // and reloads the light list.
        bridgeCombo.setOnAction(new BridgeChangeHandler(this));
        bridgeCombo.setValue((String) getValue2("kB"));
        bridgePane.getChildren().add(bridgeCombo);
        box.getChildren().add(bridgePane);
        StackPane typePane = new StackPane();
        typePane.setStyle("-fx-background-color: " + mainColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        typeCombo = new ComboBox<String>();
        typeCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
        // The type dropdown reuses the plain colored text cell, and no separate button cell is
        // set.
        typeCombo.setCellFactory(cell2 -> new LightListCellAlt(this, secondaryColor));
        typeCombo.setOnAction(new RowTypeChangeHandler(this));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        typeCombo.setValue(HueResource.typeLabel(((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")).intValue()));
        if (typeCombo.getValue() == null || typeCombo.getValue().isEmpty()) {
            typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
        }
        typePane.getChildren().add(typeCombo);
        box.getChildren().add(typePane);
        StackPane lightPane = new StackPane();
        // Square corners here, because the spinner and percent label follow. In the connector pane
        // the light pane closes the row instead.
        lightPane.setStyle("-fx-background-color: " + mainColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        lightCombo = new ComboBox<String>();
        lightCombo.setStyle("-fx-background-color: " + secondaryColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;" + "-fx-text-fill: #ffffff;" + "-fx-font-size: 13px;");
        lightCombo.setCellFactory(cell3 -> new LightListCellAlt(this, secondaryColor));
        lightCombo.setOnAction(new ConnectorLightChangeHandler(this));
        lightCombo.setValue((String) getValue2("KEY_LIGHT_NAME_VALUE"));
        lightPane.getChildren().add(lightCombo);
        box.getChildren().add(lightPane);
        StackPane sliderPane = new StackPane();
        sliderPane.setStyle("-fx-background-color: " + mainColor + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        // Changes in the spinner are written straight into the stored percentage through
        // setBrightnessValue, so later calls to execute use the new value.
        brightnessSlider = new NumericSpinner();
        // the listener's first argument is stored as the brightness percentage
        brightnessSlider.setValueListener((value, secondValue) -> setBrightnessValue((int) value));
        brightnessSlider.setColors(secondaryColor, mainColor);
        // The spinner starts at the stored percentage, which is 50 for a new action.
        brightnessSlider.setValue((double) ((Integer) getValue2("KEY_BRIGHTNESS_CHANGE_VALUE")).intValue());
        sliderPane.getChildren().add(brightnessSlider);
        box.getChildren().add(sliderPane);
        Label percentLabel = new Label("%");
        // The percent label carries the right-side rounding that closes the row.
        percentLabel.setStyle("-fx-background-color: " + mainColor + ";" + "-fx-background-radius: 0 10 10 0;" + "-fx-pref-height: 36px;" + "-fx-padding: 0 10 0 0;-fx-text-fill: #ffffff;");
        box.getChildren().add(percentLabel);
        HBox.setMargin(label, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(percentLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(bridgePane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(typePane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(lightPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        HBox.setMargin(sliderPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
        // Same order as in createConnectorPane, for the same reason: the bridge id must be settled
        // before the lights are listed.
        refreshBridgeItems();
        refreshLightItems();
        return box;
    }

    /**
     * Rebuilds the bridge list from BridgeManager.bridges as IP strings. It chooses the first
     * bridge and stores it as the id only when the combo has no value and at least one bridge
     * exists. With no bridges the list stays empty and the stored id is untouched.
     */
    private void refreshBridgeItems() {
        bridgeCombo.getItems().clear();
        for (Bridge bridge : BridgeManager.bridges) {
            bridgeCombo.getItems().add(bridge.getIp());
        }
        if ((bridgeCombo.getValue() == null || bridgeCombo.getValue().isEmpty()) && bridgeCombo.getItems().size() > 0) {
            bridgeCombo.setValue(bridgeCombo.getItems().get(0));
            setBridgeId(bridgeCombo.getItems().get(0));
        }
    }

    /**
     * Reloads the light combo with the resource names of the stored bridge and type. The list is
     * cleared first, so each early return leaves it empty. Only names are listed, and selectLight
     * maps a chosen name back to its id.
     */
    final void refreshLightItems() {
        lightCombo.getItems().clear();
        // An empty id returns before the lookup, so the first-bridge fallback only applies when
        // some id is stored.
        if (((String) getValue2("kB")).isEmpty()) {
            return;
        }
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            return;
        }
        // Type 1 lists lights, 2 rooms and 3 zones. Any other code matches no case and leaves the
        // list empty.
        switch ((Integer) getValue2("KEY_LIGHT_SOURCE_TYPE_VALUE")) {
            case 1:
                for (HueResource resource : bridge.getLights()) {
                    lightCombo.getItems().add(resource.name);
                }
                break;
            case 2:
                for (HueResource resource : bridge.getRooms()) {
                    lightCombo.getItems().add(resource.name);
                }
                break;
            case 3:
                for (HueResource resource : bridge.getZones()) {
                    lightCombo.getItems().add(resource.name);
                }
                break;
        }
    }

    /**
     * Matches the name without regard to case. On the first hit it stores both the resource id and
     * the type code, and with no match it changes nothing. It looks the bridge up by id with
     * the firstBridge fallback.
     */
    void selectLight(String lightName) {
        Bridge bridge = BridgeManager.findBridge((String) getValue2("kB"));
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            return;
        }
        // The branch follows the label currently shown in typeCombo, not the stored type, so a
        // pane must already be built. For example, with the room label shown, "kitchen" matches a
        // room named Kitchen and stores its id with type 2.
        if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
            for (HueResource resource : bridge.getLights()) {
                if (resource.name.equalsIgnoreCase(lightName)) {
                    setLightId(resource.id);
                    setSourceType(1);
                    return;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
            for (HueResource resource : bridge.getRooms()) {
                if (resource.name.equalsIgnoreCase(lightName)) {
                    setLightId(resource.id);
                    setSourceType(2);
                    return;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
            for (HueResource resource : bridge.getZones()) {
                if (resource.name.equalsIgnoreCase(lightName)) {
                    setLightId(resource.id);
                    setSourceType(3);
                    return;
                }
            }
        }
    }

    /**
     * The host's label pane is therefore the full editable row, spinner included.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildRow(w, marginTop, marginBottom, r, extra);
    }

    static {
        // Runs once when the class loads, so the set is filled before any instance exists.
        IS_ALLOWED_IN.add(Integer.valueOf(0));
        IS_ALLOWED_IN.add(Integer.valueOf(1));
        IS_ALLOWED_IN.add(Integer.valueOf(5));
        IS_ALLOWED_IN.add(Integer.valueOf(4));
        IS_ALLOWED_IN.add(Integer.valueOf(6));
    }
}
