/*
 * Configures and runs an action that sets the color of a light, room or zone on a bridge. The
 * editor row built by buildControls writes the chosen bridge, target kind, target, color and
 * transition time into package-private fields, partly through the handler and cell classes in this
 * package. toJson and loadJson persist those fields under fixed keys. execute reads them, converts
 * the color to saturation, brightness and hue, and PUTs one JSON body to the bridge's light or
 * group URL. buildControls must run before refreshBridges, refreshLights or selectLight, because
 * those use the combo boxes it creates.
 */
package app.hue.action;

import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.model4.StringMap;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.util.Colors;
import app.util.HttpRequests;
import app.util.StateManager;
import app.util.StageControls;
import app.core.actions.Action2;
import app.core.theme.ThemeManager;
import app.core.theme.ThemeSchemes;
import app.core.log.Logger;
import app.main.MainStage;

import java.awt.MouseInfo;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.json.JSONObject;

public class HueColorAction extends Action2 {

    /**
     * Holds four integer codes, added once by the static block below when the class is loaded.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Display name of the chosen light, room or zone. It appears in lightCombo and getName2 but is
     * never sent to the bridge.
     */
    String lightName = "";
    /**
     * Id of the target on the bridge. execute puts it into the light-state URL for kind 1 and the
     * group-action URL for kinds 2 and 3, and selectLight sets it from the picked name.
     */
    String lightId = "";
    /**
     * Packed ARGB int as returned by java.awt.Color.getRGB, with alpha in the top byte. The
     * default -1 decodes to opaque white, because new Color(int) reads only the low 24 bits.
     */
    int colorValue = -1;
    // 1 = light, 2 = room, 3 = zone
    int sourceType = 1;
    /**
     * IP of the chosen bridge. When findBridge returns null for it, execute, refreshLights and
     * selectLight fall back to the first bridge.
     */
    String bridgeIp = "";
    /**
     * Holds the raw text the user typed, in milliseconds and possibly containing placeholders. It
     * is resolved and parsed only inside execute.
     */
    private String transitionTime = "400";
    /**
     * Replaced by loadJson with a resource built from the loaded fields.
     */
    private HueResource lightTarget = new HueResource();

    /**
     * The three combo boxes stay null until buildControls creates them. sourceCombo holds bridge
     * IPs, typeCombo the localized kind labels, and lightCombo the names of targets of the current
     * kind.
     */
    ComboBox<String> sourceCombo;
    ComboBox<String> typeCombo;
    ComboBox<String> lightCombo;


    /**
     * Sets the link_ref property at construction. Every other field keeps its default until
     * loadJson or the editor controls change it.
     */
    public HueColorAction() {
        setProperty("link_ref", "hue-set-color");
    }

    @Override
    public void execute(StringMap values) {
        // The bridge saved with the action is preferred. If findBridge returns null, the first
        // bridge is used; with no bridge at all, an error is logged and nothing is sent.
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            Logger
                    .getInstance()
                    .logError(
                            "Philips Hue",
                            "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge" +
                                    " to Touch Portal or recreate the action and try again");
            return;
        }

        // colorValue passes through java.awt.Color to a JavaFX Color so its HSB parts can be read:
        // saturation and brightness run from 0 to 1, and hue is in degrees from 0 up to 360.
        Color c = Colors.toFxColor(new java.awt.Color(colorValue));
        // Both values scale to 0..254 and are truncated, so full saturation gives 254 and 0.5
        // gives 127.
        int sat = (int) (c.getSaturation() * 254);
        int bri = (int) (c.getBrightness() * 254);
        // Degrees times 182 give an integer hue: pure green at 120 degrees becomes 21840, and 359
        // degrees becomes 65338.
        int hue = (int) (c.getHue() * 182.0);
        // Fallback of 4 tenths of a second, the 400 ms the warning below promises. It is kept
        // whenever the text cannot be parsed.
        int tt = 4;
        try {
            // Placeholders are resolved against the execution values first. The millisecond count
            // is then divided by 100 and rounded, so "400" gives 4, "450" gives 5 and "449" gives
            // 4. Any exception, such as one from non-numeric text, leaves tt at 4.
            tt = Math.round(Integer.valueOf(Integer.parseInt(StateManager.resolvePlaceholders(getTransitionTime(), values))) / 100f);
        } catch (Exception e) {
            Logger.getInstance().logWarn("Philips Hue", "The given transition time is not a valid number. 400 ms will be used.");
        }

        // Every request switches the target on and sends all four values in one body, so color and
        // brightness are applied together.
        JSONObject action = new JSONObject();
        action.put("on", true);
        action.put("sat", sat);
        action.put("bri", bri);
        action.put("hue", hue);
        action.put("transitiontime", tt);
        // Kinds 2 and 3 both go to the group action URL, with lightId as the group id. Any other
        // sourceType value ends execute without a request.
        if (sourceType == 1) {
            HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, lightId), action.toString());
        } else if (sourceType == 2) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), action.toString());
        } else if (sourceType == 3) {
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), action.toString());
        }
    }

    @Override
    public String toJsonString() {
        // Serializes the same object that toJson builds, so both forms carry identical keys.
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // Every key written here except KEY_TYPE is read back by loadJson under the same name, so
        // renaming one stops saved actions from loading that value.
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "HUE_LIGHT_COLOR_ACTION");
        json.put("kIEn", isEnabled());
        json.put("KEY_LIGHT_NAME_VALUE", lightName);
        json.put("KEY_LIGHT_COLOR_VALUE", colorValue);
        json.put("KEY_LIGHT_ID_VALUE", lightId);
        json.put("KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType);
        json.put("kB", bridgeIp);
        json.put("kTT", transitionTime);
        return json;
    }

    @Override
    public void loadJson(String str) {
        // Each field is overwritten only when its key is present, so absent keys keep the values
        // already held. org.json getString throws on a value that is not a string, while getInt
        // also accepts a numeric string.
        JSONObject json = new JSONObject(str);

        if(json.has("KEY_LIGHT_NAME_VALUE")){
            lightName = json.getString("KEY_LIGHT_NAME_VALUE");
        }

        if(json.has("KEY_LIGHT_COLOR_VALUE")){
            colorValue = json.getInt("KEY_LIGHT_COLOR_VALUE");
        }

        if(json.has("KEY_LIGHT_ID_VALUE")){
            lightId = json.getString("KEY_LIGHT_ID_VALUE");
        }

        if(json.has("KEY_LIGHT_SOURCE_TYPE_VALUE")){
            sourceType = json.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
        }

        if(json.has("kB")){
            bridgeIp = json.getString("kB");
        }

        if(json.has("kTT")){
            transitionTime = json.getString("kTT");
        }

        // optBoolean falls back to true only when kIEn exists but cannot be read as a boolean.
        // When the key is missing, setEnabled is not called at all.
        if (json.has("kIEn")) {
            setEnabled(json.optBoolean("kIEn", true));
        }
        // Built after all fields are read, so it reflects the loaded bridge, id, name and kind
        // together.
        lightTarget = new HueResource(bridgeIp, lightId, lightName, "", sourceType);
    }

    @Override
    public String getLegacyName() {
        // Combines the title with getName2, for example "[Set Source Color] Desk to -1" for a
        // light named Desk with the default white.
        return "[" + getTitle() + "] " + getName2();
    }

    public void setBridgeIp(String bridgeIp) {
        this.bridgeIp = bridgeIp;
    }

    public String getTransitionTime() {
            return transitionTime;
    }

    public void setTransitionTime(String transitionTime) {
        this.transitionTime = transitionTime;
    }

    @Override
    public String getTitle() {
        return "Set Source Color";
    }

    @Override
    public String getName2() {
        // colorValue is printed as a signed decimal int, not as hex, so any color with full alpha
        // shows as a negative number.
        return lightName + " to " + colorValue;
    }

    @Override
    public java.awt.Color getColor() {
        return ThemeSchemes.activeScheme.getColor(12);
    }

    @Override
    public java.awt.Color getAltColor() {
        return ThemeSchemes.activeScheme.getAltColor(12);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    /**
     * Builds one editor row in this order: title label, bridge combo, kind combo, target combo,
     * color picker, transition label and transition field. The controls are created fresh on each
     * call and overwrite the combo fields, so the handlers and refresh methods work on the row
     * built most recently.
     */
    public HBox buildControls(int w, int marginTop, int marginBottom, int radiusTopLeft, int radiusBottomLeft) {
        String colorHex = Colors.toHexRgba(getColor());
        String altHex = Colors.toHexRgba(getAltColor());

        HBox box = new HBox(0);

        Label label = new Label(getTitle());
        label.setStyle("-fx-background-color: " + colorHex +
                ";-fx-background-radius: " + radiusTopLeft + " 0 0 " +
                radiusBottomLeft +
                "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        box.getChildren().add(label);

        StackPane combo0Pane = new StackPane();
        combo0Pane.setStyle("-fx-background-color: " + colorHex +
                ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        sourceCombo = new ComboBox<>();
        sourceCombo.setStyle("-fx-background-color: " + altHex +
                ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
        // The cell factory paints the dropdown entries, and the button cell shows the selected IP
        // with the bridge image. SourceSelectHandler stores the pick and reloads the targets.
        sourceCombo.setCellFactory((ListView<String> l) -> new SourceListCell(this, altHex));
        sourceCombo.setButtonCell(new SourceButtonCell(this));
        sourceCombo.setOnAction(new SourceSelectHandler(this));
        // Set before any items exist; refreshBridges below keeps this value unless it is null or
        // empty.
        sourceCombo.setValue(bridgeIp);
        combo0Pane.getChildren().add(sourceCombo);
        box.getChildren().add(combo0Pane);

        StackPane combo1Pane = new StackPane();
        combo1Pane.setStyle("-fx-background-color: " + colorHex +
                ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        typeCombo = new ComboBox<>();
        typeCombo.setStyle("-fx-background-color: " + altHex +
                ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        typeCombo.setCellFactory((ListView<String> l) -> new TypeListCell(this, altHex));
        typeCombo.setOnAction(new ColorTypeSelectHandler(this));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        // A null or empty label for the stored kind falls back to the light label, which
        // guarantees typeCombo a value for selectLight.
        typeCombo.setValue(HueResource.typeLabel(sourceType));
        if ((typeCombo.getValue() == null) || typeCombo.getValue().isEmpty()) {
            typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
        }
        combo1Pane.getChildren().add(typeCombo);
        box.getChildren().add(combo1Pane);

        StackPane combo2Pane = new StackPane();
        combo2Pane.setStyle("-fx-background-color: " + colorHex +
                ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        lightCombo = new ComboBox<>();
        lightCombo.setStyle("-fx-background-color: " + altHex +
                ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;" +
                "-fx-font-size: 13px;");
        lightCombo.setCellFactory((ListView<String> l) -> new LightListCell(this, altHex));
        lightCombo.setOnAction(new ColorLightSelectHandler(this));
        // The saved name is shown even though lightCombo has no items yet; refreshLights fills
        // them at the end.
        lightCombo.setValue(lightName);
        combo2Pane.getChildren().add(lightCombo);
        box.getChildren().add(combo2Pane);

        StackPane colorPane = new StackPane();
        colorPane.setStyle("-fx-background-color: " + colorHex +
                ";" +
                "\t-fx-pref-height: 36px;-fx-background-radius: 0 10 10 0;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
        ColorPicker picker = new ColorPicker();
        // Starts from the stored color; ColorPickHandler writes later picks back into colorValue.
        picker.setValue(Colors.toFxColor(new java.awt.Color(colorValue)));
        picker.setOnAction(new ColorPickHandler(this, picker));
        picker.setStyle("-fx-background-color: " + altHex +
                ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0;-fx-pref-height: 26px;" +
                "-fx-font-size: 13px;");
        // Consuming press and release stops those events from reaching the nodes that contain the
        // picker.
        picker.setOnMousePressed(Event::consume);
        picker.setOnMouseReleased(Event::consume);
        // Only secondary clicks open the copy-and-paste menu; this lambda does nothing for other
        // buttons.
        picker.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.SECONDARY) {
                ContextMenu menu = new ContextMenu();
                menu.getStyleClass().add("GenericContextMenu");
                menu.setStyle(ThemeManager.getInstance().getPaletteDescription());

                MenuItem item = new MenuItem();
                item.setText("Copy");
                // Copy stores the picker's current color in the shared recent-colors list that the
                // paste items are built from.
                item.setOnAction(event1 -> Colors.addRecentColor(picker.getValue()));
                menu.getItems().add(item);
                if (Colors.getRecentColors().size() > 0) {
                    menu.getItems().add(new SeparatorMenuItem());
                    for (Color color : Colors.getRecentColors()) {
                        String colorStr = Colors.toHexRgbaFx(color);
                        MenuItem actionItem = new MenuItem();
                        actionItem.setText(Messages.getMessage("General.paste") + " " + colorStr);
                        HBox dummy = new HBox();
                        StageControls.setPaneSize(dummy, 16, 16);
                        dummy.setStyle("-fx-background-color: " + colorStr);
                        actionItem.setGraphic(dummy);
                        // Paste updates the picker and colorValue together, converting the FX
                        // color to packed ARGB the same way ColorPickHandler does.
                        actionItem.setOnAction(event1 -> {
                            picker.setValue(color);
                            colorValue = Colors.fromFxColor(color).getRGB();
                        });
                        // Each paste item is inserted at index 1, right under Copy, which reverses
                        // the order. With recent colors A then B, the menu reads Copy, B, A,
                        // separator.
                        menu.getItems().add(1, actionItem);
                    }
                }
                // The menu is owned by the main stage and opens at the pointer's screen position
                // as AWT MouseInfo reports it.
                menu.show(MainStage.instance, MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
                event.consume();
            }
        });
        colorPane.getChildren().add(picker);
        box.getChildren().add(colorPane);

        Label durationLabel = new Label(Messages.getMessage("Hue.action_label.transition_time"));

        durationLabel.setStyle("-fx-background-color: " + colorHex +
                ";-fx-background-radius: " + radiusTopLeft + " 0 0 " +
                radiusBottomLeft +
                "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        box.getChildren().add(durationLabel);

        StackPane editPane = new StackPane();
        editPane.setStyle("-fx-background-color: " + colorHex +
                ";" +
                "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        // The preference picks the editor: TemplateEditor reports changes through
        // ValueChangeForwarder, and PickerField through the text listener below. Both store the
        // raw text via setTransitionTime.
        if (Pref.getInstance().getShowCodesAsTags()) {
            TemplateEditor tagField = new TemplateEditor(new ValueChangeForwarder(this));
            tagField.setColors(altHex, colorHex);
            tagField.setValue(getTransitionTime());
            editPane.getChildren().add(tagField);
        } else {
            PickerField regularField = new PickerField();
            regularField.setColors(altHex, colorHex);
            regularField.setText(getTransitionTime());
            regularField.getTextField().textProperty().addListener((observableValue, s, t1) -> {
                // Edits that differ only in letter case are ignored, so they cause neither a store
                // nor a resize.
                if (!s.equalsIgnoreCase(t1)) {
                    setTransitionTime(t1);
                    regularField.resizeField();
                }
            });
            // Queued on the FX thread, so the initial sizing runs after buildControls has
            // returned.
            Platform.runLater(regularField::resizeField);
            editPane.getChildren().add(regularField);
        }
        box.getChildren().add(editPane);

        HBox.setMargin(label, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(durationLabel, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo0Pane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo1Pane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo2Pane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(colorPane, new Insets(marginTop, 0, marginBottom, 0));
        // The refreshes run last because they fill combos that exist only from this point.
        // refreshBridges may also set bridgeIp, which refreshLights then uses to find the bridge.
        refreshBridges();
        refreshLights();
        return box;
    }

    /**
     * Reloads the bridge IPs from BridgeManager. If no IP is selected yet, the first bridge
     * becomes both the shown value and the saved bridgeIp; with no bridges, the combo stays empty
     * and bridgeIp is unchanged.
     */
    private void refreshBridges() {
        sourceCombo.getItems().clear();
        for (Bridge br : BridgeManager.bridges) {
            sourceCombo.getItems().add(br.getIp());
        }
        if ((sourceCombo.getValue() == null || sourceCombo.getValue().isEmpty()) && sourceCombo.getItems().size() > 0) {
            sourceCombo.setValue(sourceCombo.getItems().get(0));
            setBridgeIp(sourceCombo.getItems().get(0));
        }
    }

    /**
     * Clears lightCombo and refills it with target names from the chosen bridge, or from the first
     * bridge as fallback. If neither exists, the list is left empty.
     */
    final void refreshLights() {
        lightCombo.getItems().clear();
        Bridge br = BridgeManager.findBridge(bridgeIp);
        if (br == null) br = BridgeManager.firstBridge();
        if (br == null) return;
        // The list is chosen by the stored sourceType, not by typeCombo's label; any value other
        // than 1, 2 or 3 leaves it empty.
        switch (sourceType) {
            case 1:
                for (HueResource res : br.getLights()) {
                    lightCombo.getItems().add(res.name);
                }
                break;
            case 2:
                for (HueResource res : br.getRooms()) {
                    lightCombo.getItems().add(res.name);
                }
                break;
            case 3:
                for (HueResource res : br.getZones()) {
                    lightCombo.getItems().add(res.name);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Maps a picked name back to its id. The kind comes from typeCombo's current label, and the
     * name is matched case-insensitively against that kind's list; the first match sets lightId
     * and sourceType. With no match, both fields keep their values. lightName is not touched here,
     * and typeCombo must hold a value, which buildControls ensures.
     */
    void selectLight(String value) {
        Bridge br = BridgeManager.findBridge(bridgeIp);
        if (br == null) br = BridgeManager.firstBridge();
        if (br == null) return;
        if ( typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
            // This looks up the bridge by bridgeIp, with the same fallback to the first bridge as
            // execute has.
            for (HueResource item : br.getLights()) {
                // With duplicate names the earlier entry in the bridge's list wins; two lights
                // named Desk both resolve to the first one.
                if (item.name.equalsIgnoreCase(value)) {
                    lightId = item.id;
                    sourceType = 1;
                    return;
                }
            }
        } else if ( typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
            for (HueResource item : br.getRooms()) {
                if (item.name.equalsIgnoreCase(value)) {
                    lightId = item.id;
                    sourceType = 2;
                    return;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
            for (HueResource item : br.getZones()) {
                if (item.name.equalsIgnoreCase(value)) {
                    lightId = item.id;
                    sourceType = 3;
                    return;
                }
            }
        }
    }

    /**
     * Delegates to buildControls, passing r as the top-left radius and extra as the bottom-left
     * radius of the leading labels.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,
                                int extra) {
        return buildControls(w, marginTop, marginBottom, r, extra);
    }

}
