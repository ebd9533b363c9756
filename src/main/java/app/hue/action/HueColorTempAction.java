/*
 * Models an action that shifts the color temperature of one Hue light, room or zone by a signed
 * step, saves and restores its settings as JSON, and builds the row used to edit it. The row's
 * bridge, type and name combo boxes and its spinner write straight into the fields bridgeIp,
 * sourceType, lightName, lightId and colorTempChange, which execute reads later. Picking a bridge
 * or a type refills the name list through populateLightCombo, and picking a name resolves its id
 * through selectLight. At run time the step is scaled into a ct_inc value and sent by HTTP PUT to
 * the bridge with the saved IP, or to the first known bridge when that IP is not found.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.NumericSpinner;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.util.Colors;
import app.util.HttpRequests;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class HueColorTempAction extends Action2 {
    /**
     * Filled once with four integer codes by the static block below and exposed as a public static
     * set; nothing in this class reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

    /**
     * Display name of the chosen light, room or zone, shown in the name combo and in getName2;
     * execute uses only lightId, never this name.
     */
    String lightName = "";
    /**
     * Bridge-side id of the target, set by selectLight and cleared when the type changes; execute
     * places it in the request URL.
     */
    private String lightId = "";

    /**
     * Signed step taken from the spinner, which keeps it a multiple of 50 between -500 and 500; it
     * is saved under the KEY_BRIGHTNESS_CHANGE_VALUE key.
     */
    private int colorTempChange = 0;

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * IP of the chosen bridge; an empty value makes populateLightCombo leave the name list empty,
     * and an unknown one makes every lookup fall back to the first bridge.
     */
    String bridgeIp = "";
    // whether we are acting on a specific light (1), a room (2) or zone (3)
    int sourceType = 1;

    public HueColorTempAction() {
        setProperty("link_ref", "hue-change-color-temp");
    }

    @Override
    public void execute(StringMap stringMap) {

        // The saved IP is tried first and the first known bridge second; only when neither exists
        // does execute log an error and return without sending anything.
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if(bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }

        JSONObject payload = new JSONObject();
        // Scales the step into the bridge's increment: divide by the spinner step of 50, then
        // multiply by 3.81. For 500 this gives 10 × 3.81 = 38.1, sent as 38; for -150 it gives -3
        // × 3.81 = -11.43, sent as -11, because the int cast truncates toward zero.
        float mired = (colorTempChange / 50f) * 3.81f;

        payload.put("ct_inc", (int) mired);
        Logger.getInstance().logInfo("Philips Hue", "Mired: " + (int) mired);


        // Rooms (2) and zones (3) both go to the group action URL. Any other sourceType sends
        // nothing, and this branch logs nothing.
        if(sourceType == 1)
            HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, lightId), payload.toString());
        else if(sourceType == 2)
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), payload.toString());
        else if(sourceType == 3)
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), payload.toString());
    }

    @Override
    public String getType() {
        return "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION";
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // The key names written here must match the ones loadJson reads; kIEn holds the enabled
        // flag and kB the bridge IP.
        json.put("KEY_TYPE", "HUE_LIGHT_CHANGE_COLOR_TEMP_ACTION");
        json.put("kIEn", isEnabled());

        json.put("KEY_LIGHT_NAME_VALUE", lightName);
        json.put("KEY_BRIGHTNESS_CHANGE_VALUE", colorTempChange);
        json.put("KEY_LIGHT_ID_VALUE", lightId);
        json.put("KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType);
        json.put("kB", bridgeIp);
        return json;
    }

    @Override
    public void loadJson(String jsonSaveString) {
        // Every key is optional, so a missing key leaves its field at its current value (empty
        // strings, step 0, type 1 on a new instance). Malformed text fails in this constructor,
        // and getString or getInt throw a JSONException when a present key holds the wrong type.
        JSONObject json = new JSONObject(jsonSaveString);
        if (json.has("KEY_LIGHT_NAME_VALUE"))
            lightName = json.getString("KEY_LIGHT_NAME_VALUE");
        if (json.has("KEY_BRIGHTNESS_CHANGE_VALUE"))
            colorTempChange = json.getInt("KEY_BRIGHTNESS_CHANGE_VALUE");
        if (json.has("KEY_LIGHT_ID_VALUE"))
            lightId = json.getString("KEY_LIGHT_ID_VALUE");
        if (json.has("KEY_LIGHT_SOURCE_TYPE_VALUE"))
            sourceType = json.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
        if (json.has("kB"))
            bridgeIp = json.getString("kB");
        // The flag is set only when the key is present, and optBoolean falls back to true when the
        // stored value is not a boolean.
        if (json.has("kIEn"))
            setEnabled(json.optBoolean("kIEn", true));
    }

    @Override
    public String getLegacyName() {
        // With a light named Desk and a step of 100, this gives the light title in brackets
        // followed by "Desk with 100 Kelvin".
        return ("[" + getTitle() + "] " + getName2());
    }

    public void setBridgeIp(String bridgeIp) {
        this.bridgeIp = bridgeIp;
    }

    public void setColorTempChange(int colorTempChange) {
        this.colorTempChange = colorTempChange;
    }

    @Override
    public String getTitle() {
        // Each type takes its title from the message resources; any other code falls through to
        // the fixed English text at the end.
        if(sourceType == 1)
            return Messages.getMessage("Action.Hue_change_color_temp_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
        else if(sourceType == 2)
            return Messages.getMessage("Action.Hue_change_color_temp_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
        else if(sourceType == 3)
            return Messages.getMessage("Action.Hue_change_color_temp_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
        return "Change Color Temperature for";
    }

    @Override
    public String getName2() {
        // Joins the name with the raw spinner step, not the scaled ct_inc value; for example, step
        // -50 shows as "with -50 Kelvin".
        return lightName + " with " + colorTempChange + " Kelvin";
    }

    @Override
    public Color getColor() {
        // getColor and getAltColor use the same theme index, so the row's base and alternate
        // colors come from one scheme.
        return ThemeSchemes.color(12);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.altColor(12);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    private NumericSpinner colorTempSlider;

    /**
     * Kept as fields because the event handlers and the populate methods refill and read them
     * after buildRow returns; they stay null until buildRow has run.
     */
    ComboBox<String> bridgeCombo;
    ComboBox<String> typeCombo;
    ComboBox<String> lightCombo;

    @SuppressWarnings("Duplicates")
    public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
        // Both theme colors are turned into hex strings once and spliced into every CSS style
        // below.
        String bgHex = Colors.fromFxColor(getColor());
        String altHex = Colors.fromFxColor(getAltColor());

        HBox hBox = new HBox(0);
        Label lab = new Label(getTitle());
        lab.setStyle("-fx-background-color: "+bgHex+";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        hBox.getChildren().add(lab);

        StackPane stackPane = new StackPane();
        stackPane.setStyle("-fx-background-color: "+bgHex+";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        bridgeCombo = new ComboBox<>();
        bridgeCombo.setStyle("-fx-background-color: "+altHex+";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-padding: 0 0 0 10;"
                + "-fx-font-size: 13px;");
        // Dropdown cells show the bridge icon on the alternate background; empty cells clear their
        // text and style so a reused cell does not keep an old entry.
        bridgeCombo.setCellFactory(c -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setGraphic(new ImageView(BridgeManager.bridgeImage));
                    setStyle("-fx-background-color: "+altHex+";");
                }
            }
        });
        // The button cell repeats the icon for the selected bridge but keeps the combo's own
        // background.
        bridgeCombo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setGraphic(new ImageView(BridgeManager.bridgeImage));
                }
            }
        });
        bridgeCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Choosing a bridge stores its IP and rebuilds the name list from that bridge,
                // while lightId keeps its old value.
                bridgeIp = bridgeCombo.getValue();
                populateLightCombo();
            }
        });
        // Preselects the saved IP before any items exist, so populateBridgeCombo replaces it only
        // when it is blank.
        bridgeCombo.setValue(bridgeIp);
        stackPane.getChildren().add(bridgeCombo);
        hBox.getChildren().add(stackPane);

        StackPane stackPane2 = new StackPane();
        stackPane2.setStyle("-fx-background-color: "+bgHex+";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        typeCombo = new ComboBox<>();
        typeCombo.setStyle("-fx-background-color: "+altHex+";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;");
        typeCombo.setCellFactory(c -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: "+altHex+";");
                }
            }
        });
        typeCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // This changes the target kind and clears lightId until a new name is picked.
                int type = HueResource.typeCode(typeCombo.getValue());
                // Only lightId is reset here; lightName keeps its old text.
                if(type != sourceType) {
                    lightId = "";
                }
                sourceType = type;
                populateLightCombo();
            }
        });

        // Items go in type order 1, 2, 3, using the same message keys that selectLight compares
        // against.
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        // select the label of the current type
        typeCombo.setValue(HueResource.typeLabel(sourceType));
        // FALLBACK, if it doesn't match anything select the first value
        if(typeCombo.getValue() == null || typeCombo.getValue().isEmpty()){
            typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
        }
        stackPane2.getChildren().add(typeCombo);
        hBox.getChildren().add(stackPane2);



        StackPane stackPane3 = new StackPane();
        stackPane3.setStyle("-fx-background-color: "+bgHex+";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        lightCombo = new ComboBox<>();
        lightCombo.setStyle("-fx-background-color: "+altHex+";"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;");
        lightCombo.setCellFactory(c -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: "+altHex+";");
                }
            }
        });
        lightCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The checks guard against the blank starting value and the null value that
                // clear() in populateLightCombo can fire this handler with.
                if (lightCombo.getValue() != null && !lightCombo.getValue().isEmpty()) {
                    // The name is stored first and then resolved to an id, so lightName and
                    // lightId change together on each pick.
                    lightName = lightCombo.getValue();

                    selectLight(lightName);
                }
            }
        });
        // Shows the saved name even though populateLightCombo has not yet filled the list.
        lightCombo.setValue(lightName);

        stackPane3.getChildren().add(lightCombo);
        hBox.getChildren().add(stackPane3);

        Label lab2 = new Label("by");
        lab2.setStyle("-fx-background-color: "+bgHex+";-fx-pref-height: 36px;-fx-text-fill: #ffffff;");
        hBox.getChildren().add(lab2);


        StackPane stackPane4 = new StackPane();
        // This last pane rounds only its right corners by 10 px, closing the row that the label's
        // radii open on the left.
        stackPane4.setStyle("-fx-background-color: "+bgHex+";"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 10 0;"
                + "-fx-text-fill: #ffffff;");
        colorTempSlider = new NumericSpinner();

        // Every spinner change is cast to int and written straight into colorTempChange. With step
        // 50 and a range of ±500, the largest increment execute can send is ±38.
        colorTempSlider.setValueListener((newVal, oldVal) -> setColorTempChange((int) newVal));
        colorTempSlider.setMin(-500.0);
        colorTempSlider.setMax(500.0);
        colorTempSlider.setStep(50.0);

        colorTempSlider.setColors(altHex, bgHex);
        // Set after the listener is attached, so the saved step is shown and any callback only
        // writes the same value back.
        colorTempSlider.setValue((double) colorTempChange);

        stackPane4.getChildren().add(colorTempSlider);
        hBox.getChildren().add(stackPane4);

        // Every node gets the same top and bottom margins and no side margins, so the pieces of
        // the row sit flush against each other.
        HBox.setMargin(lab, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(lab2, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(stackPane, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(stackPane2, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(stackPane3, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(stackPane4, new Insets(marginTop, 0, marginBottom, 0));

        // build content
        populateBridgeCombo();
        populateLightCombo();

        return hBox;
    }

    /**
     * Rebuilds the list from BridgeManager.bridges and picks the first entry only when nothing was
     * preselected; with no bridges the list stays empty and bridgeIp is unchanged.
     */
    private void populateBridgeCombo() {
        bridgeCombo.getItems().clear();
        for (Bridge bridge : BridgeManager.bridges) {
            bridgeCombo.getItems().add(bridge.getIp());
        }
        if((bridgeCombo.getValue() == null || bridgeCombo.getValue().isEmpty()) && bridgeCombo.getItems().size() > 0) {
            bridgeCombo.setValue(bridgeCombo.getItems().get(0));
            setBridgeIp(bridgeCombo.getItems().get(0));
        }
    }




    /**
     * Always clears the list first, so an empty IP, no bridge at all, or a type outside 1 to 3
     * leaves the name list empty.
     */
    final void populateLightCombo() {
        lightCombo.getItems().clear();
        if(bridgeIp.isEmpty()) {
            return;
        }
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if(bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if(bridge == null) {
            return;
        }
        switch(sourceType) {
            case 1:
                // Only names are listed; selectLight later looks the id up again by name in the
                // matching list.
                for(HueResource light : bridge.getLights()) {
                    lightCombo.getItems().add(light.name);
                }
                break;
            case 2:
                for(HueResource light : bridge.getRooms()) {
                    lightCombo.getItems().add(light.name);
                }
                break;
            case 3:
                for(HueResource light : bridge.getZones()) {
                    lightCombo.getItems().add(light.name);
                }
                break;
        }
    }

    /**
     * Resolves a picked name to an id by a case-insensitive match in the list chosen by the type
     * combo's label. The first match wins, so names differing only by case resolve to the earlier
     * entry. Setting sourceType keeps it in step with the list the id came from. If nothing
     * matches, lightId and sourceType keep their old values.
     */
    private void selectLight(String lightName) {
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if(bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if(bridge == null) {
            return;
        }
        // Branches on the combo's label rather than on sourceType, so typeCombo must hold a value
        // before a name is picked.
        if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
            // The lookup here uses the same firstBridge fallback as populateLightCombo and execute.
            for(HueResource rr : bridge.getLights()) {
                if (rr.name.equalsIgnoreCase(lightName)) {
                    lightId = rr.id;
                    sourceType = 1;
                    break;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
            for(HueResource rr : bridge.getRooms()) {
                if (rr.name.equalsIgnoreCase(lightName)) {
                    lightId = rr.id;
                    sourceType = 2;
                    break;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
            for(HueResource rr : bridge.getZones()) {
                if (rr.name.equalsIgnoreCase(lightName)) {
                    lightId = rr.id;
                    sourceType = 3;
                    break;
                }
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // The two margins become the top and bottom insets, and the two radii round the row's
        // outer left corners.
        return buildRow(w, marginTop, marginBottom, r, extra);
    }
}
