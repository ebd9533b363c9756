/*
 * Defines an editable action that sets the effect of a Hue light, room or zone by sending an HTTP
 * PUT with a JSON body to a bridge that BridgeManager knows. The fields bridgeIp, sourceType,
 * lightId, lightName and lightState are the shared state: the combo boxes from buildControls write
 * them as the user picks values, toJson and loadJson persist them, and execute reads them to
 * choose the URL and body. buildControls must run before refreshLights or selectLightByName, since
 * both use combo boxes it creates. When the stored IP matches no bridge, lookups fall back to the
 * first bridge BridgeManager knows.
 */
package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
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
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class HueEffectAction extends Action2 {

    /**
     * Defaults are empty strings, state None and source type light, so a new action targets a
     * light until the user chooses otherwise.
     */
    String lightName = "";
    /**
     * Bridge-side id of the chosen light or group, which execute places in the request URL; it is
     * set by selectLightByName or loadJson and cleared when the type changes.
     */
    private String lightId = "";
    /**
     * Holds the effect as shown in stateCombo; execute sends it lowercased, so "Colorloop" goes
     * out as "colorloop" and "None" as "none".
     */
    private String lightState = "None";
    /**
     * Stays empty until a bridge is picked, loaded or defaulted by refreshBridges; while it is
     * empty, refreshLights leaves the name list empty.
     */
    private String bridgeIp = "";

    // 1 = light, 2 = room, 3 = zone.
    int sourceType = 1;

    /**
     * Created in buildControls and null before that, so the refresh and selection methods depend
     * on buildControls having run.
     */
    ComboBox<String> bridgeCombo;
    ComboBox<String> typeCombo;
    ComboBox<String> lightCombo;
    ComboBox<String> stateCombo;

    /**
     * Filled with four integer codes in the static initializer below; this class never reads it.
     */
    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public HueEffectAction() {
        // Every instance carries the same link_ref value, set before any JSON is loaded.
        setProperty("link_ref", "hue-set-effect");
    }

    @Override
    public void execute(StringMap context) {
        // Resolution order: the bridge with the stored IP, else the first known bridge, else log
        // an error and send nothing.
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }

        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philip Hue Bridge to Touch Portal or recreate the action and try again");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // Lights go to the light state URL, while rooms (2) and zones (3) both go to the group
        // action URL with the same body; any other sourceType sends nothing. Example: sourceType
        // 2, lightId "5" and state "Colorloop" put {"effect":"colorloop"} to the group action URL
        // for id 5.
        if (sourceType == 1) {
            jsonObject.put("effect", lightState.toLowerCase());
            HttpRequests.httpPutSimple(BridgeManager.lightStateUrl(bridge, lightId), jsonObject.toString());
        } else if (sourceType == 2) {
            jsonObject.put("effect", lightState.toLowerCase());
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), jsonObject.toString());
        } else if (sourceType == 3) {
            jsonObject.put("effect", lightState.toLowerCase());
            HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, lightId), jsonObject.toString());
        }
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        // The keys written here must match the ones loadJson reads back; KEY_TYPE is written but
        // not read there.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", "HUE_LIGHT_EFFECT_ACTION");
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put("KEY_LIGHT_NAME_VALUE", lightName);
        jsonObject.put("KEY_LIGHT_STATE_VALUE", lightState);
        jsonObject.put("KEY_LIGHT_ID_VALUE", lightId);
        jsonObject.put("KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType);
        jsonObject.put("kB", bridgeIp);
        return jsonObject;
    }

    @Override
    public void loadJson(String json) {
        // Each key is optional, so a missing key keeps the field's current value. A key that holds
        // the wrong type makes org.json throw a JSONException. kIEn falls back to true only when
        // the key is present but does not hold a boolean.
        JSONObject jsonObject = new JSONObject(json);
        if (jsonObject.has("KEY_LIGHT_NAME_VALUE")) lightName = jsonObject.getString("KEY_LIGHT_NAME_VALUE");
        if (jsonObject.has("KEY_LIGHT_STATE_VALUE")) lightState = jsonObject.getString("KEY_LIGHT_STATE_VALUE");
        if (jsonObject.has("KEY_LIGHT_ID_VALUE")) lightId = jsonObject.getString("KEY_LIGHT_ID_VALUE");
        if (jsonObject.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) sourceType = jsonObject.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
        if (jsonObject.has("kB")) bridgeIp = jsonObject.getString("kB");
        if (jsonObject.has("kIEn")) setEnabled(jsonObject.optBoolean("kIEn", true));
    }

    @Override
    public String getLegacyName() {
        // Example: a room named Kitchen set to Colorloop gives "[<effect prefix> <room label>]
        // Kitchen to  a Colorloop", with the double space coming from getName2.
        return "[" + getTitle() + "] " + getName2();
    }

    public void setBridgeIp(String bridgeIp) {
        this.bridgeIp = bridgeIp;
    }

    public String getLightState() {
        return lightState;
    }

    public void setLightState(String lightState) {
        this.lightState = lightState;
    }

    @Override
    public String getTitle() {
        // Each known type joins the localized prefix and type label; unknown source types fall
        // through to the fixed English "Set Effect".
        if (sourceType == 1) {
            return Messages.getMessage("Action.Hue_effect_prefix") + " " + Messages.getMessage("Option.Hue_type_light");
        } else if (sourceType == 2) {
            return Messages.getMessage("Action.Hue_effect_prefix") + " " + Messages.getMessage("Option.Hue_type_room");
        } else if (sourceType == 3) {
            return Messages.getMessage("Action.Hue_effect_prefix") + " " + Messages.getMessage("Option.Hue_type_zone");
        }
        return "Set Effect";
    }

    @Override
    public String getName2() {
        // Any state other than none, in any letter case, is shown as Colorloop; the label's
        // leading space plus the " to " separator leaves two spaces between them.
        String label = lightState.equalsIgnoreCase("none") ? " None" : " a Colorloop";
        return lightName + " to " + label;
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.getPrimaryColor(12);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.getSecondaryColor(12);
    }

    @Override
    public boolean isEdit() {
        return true;
    }

    public HBox buildControls(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        HBox main = new HBox(0);

        Label actionLabel = new Label(getTitle());
        actionLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        main.getChildren().add(actionLabel);

        StackPane combo1Container = new StackPane();
        combo1Container.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        bridgeCombo = new ComboBox();
        bridgeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-padding: 0 0 0 10;-fx-font-size: 13px;");
        // Each list cell draws the bridge icon beside the IP; empty cells clear their text and
        // style so that reused cells show no stale values.
        bridgeCombo.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> stringListView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String s, boolean bln) {
                        super.updateItem(s, bln);
                        if (bln || s == null) {
                            setText(null);
                            setStyle(null);
                            return;
                        }

                        setText(s);
                        setGraphic(new ImageView(BridgeManager.bridgeImage));
                        setStyle("-fx-background-color: " + altColor + ";");
                    }
                };
            }
        });
        // The button cell shows the selected IP with the same icon but keeps the combo's own
        // background.
        bridgeCombo.setButtonCell(new ListCell<String>() {
            @Override
            protected void updateItem(String s, boolean bln) {
                super.updateItem(s, bln);
                if (bln || s == null) {
                    setText(null);
                    setStyle(null);
                    return;
                }

                setText(s);
                setGraphic(new ImageView(BridgeManager.bridgeImage));
            }
        });
        bridgeCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Picking a bridge stores its IP and reloads the names list from that bridge.
                setBridgeIp(bridgeCombo.getValue());
                refreshLights();
            }
        });
        // Shows the stored IP before any items exist; refreshBridges, at the end of this method,
        // fills the items and replaces the value only when it is empty.
        bridgeCombo.setValue(bridgeIp);
        combo1Container.getChildren().add(bridgeCombo);
        main.getChildren().add(combo1Container);

        StackPane combo2Container = new StackPane();
        combo2Container.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        typeCombo = new ComboBox();
        typeCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        typeCombo.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> stringListView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String s, boolean bln) {
                        super.updateItem(s, bln);
                        if (bln || s == null) {
                            setText(null);
                            setStyle(null);
                            return;
                        }

                        setText(s);
                        setStyle("-fx-background-color: " + altColor + ";");
                    }
                };
            }
        });
        typeCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Changing the type updates sourceType at once and clears lightId until a new name
                // is picked in lightCombo.
                int type = HueResource.typeCode(typeCombo.getValue());
                if (type != sourceType) {
                    lightId = "";
                }
                sourceType = type;
                refreshLights();
            }
        });
        // The items are localized labels, so the type handler and selectLightByName compare
        // against the same Messages strings.
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_light"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        // If typeLabel gives null or empty for the stored code, the combo shows Light, while
        // sourceType itself is left unchanged.
        typeCombo.setValue(HueResource.typeLabel(sourceType));
        if (typeCombo.getValue() == null || typeCombo.getValue().isEmpty()) {
            typeCombo.setValue(Messages.getMessage("Option.Hue_type_light"));
        }
        combo2Container.getChildren().add(typeCombo);
        main.getChildren().add(combo2Container);

        StackPane combo3Container = new StackPane();
        combo3Container.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
        lightCombo = new ComboBox();
        lightCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        lightCombo.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> stringListView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String s, boolean bln) {
                        super.updateItem(s, bln);
                        if (bln || s == null) {
                            setText(null);
                            setStyle(null);
                            return;
                        }

                        setText(s);
                        setStyle("-fx-background-color: " + altColor + ";");
                    }
                };
            }
        });
        lightCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // Resolves the chosen name to an id against the bridge's current lists.
                selectLightByName(lightCombo.getValue());
            }
        });
        // Restores the saved name; the items for this combo are filled by refreshLights at the end
        // of this method.
        lightCombo.setValue(lightName);
        combo3Container.getChildren().add(lightCombo);
        main.getChildren().add(combo3Container);

        StackPane combo4Container = new StackPane();
        // Only this last container rounds its right corners (radius 10), closing the row that the
        // label opens on the left.
        combo4Container.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        stateCombo = new ComboBox();
        stateCombo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        stateCombo.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {
            @Override
            public ListCell<String> call(ListView<String> stringListView) {
                return new ListCell<String>() {
                    @Override
                    protected void updateItem(String s, boolean bln) {
                        super.updateItem(s, bln);
                        if (bln || s == null) {
                            setText(null);
                            setStyle(null);
                            return;
                        }

                        setText(s);
                        setStyle("-fx-background-color: " + altColor + ";");
                    }
                };
            }
        });
        stateCombo.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                setLightState(stateCombo.getValue());
            }
        });
        // The only two choices offered; their text is what execute lowercases and sends.
        stateCombo.getItems().clear();
        stateCombo.getItems().add("None");
        stateCombo.getItems().add("Colorloop");
        // A loaded state that is not in the list is still shown as the value.
        stateCombo.setValue(getLightState());
        combo4Container.getChildren().add(stateCombo);
        main.getChildren().add(combo4Container);

        HBox.setMargin(actionLabel, new Insets(marginTop, 0, marginBottom, 0));
        // The label, bridge, type and light boxes share margins of marginTop above and
        // marginBottom below, so the row stays aligned; r and extra affect
        // only the label's corner radii, and w is never read.
        HBox.setMargin(combo1Container, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo2Container, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo3Container, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(combo4Container, new Insets(marginTop, 0, marginBottom, 0));

        // Bridges are listed first, so an empty bridgeIp can be set to the first bridge before
        // refreshLights, which returns early on an empty IP.
        refreshBridges();
        refreshLights();

        return main;
    }

    private void refreshBridges() {
        bridgeCombo.getItems().clear();
        // The items are the IPs of BridgeManager.bridges, in that collection's iteration order.
        for (Bridge bridge : BridgeManager.bridges) {
            bridgeCombo.getItems().add(bridge.getIp());
        }

        // A stored IP is kept even when no current bridge has it. Only a null or empty value takes
        // the first IP, and with no bridges the value stays empty.
        if ((bridgeCombo.getValue() == null || bridgeCombo.getValue().isEmpty()) && bridgeCombo.getItems().size() > 0) {
            bridgeCombo.setValue(bridgeCombo.getItems().get(0));
            setBridgeIp(bridgeCombo.getItems().get(0));
        }
    }

    final void refreshLights() {
        // Clearing first means every early return leaves an empty list instead of names from an
        // earlier type or bridge.
        lightCombo.getItems().clear();
        if (bridgeIp.isEmpty()) {
            return;
        }

        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            return;
        }

        // sourceType decides which collection supplies the names; any other value leaves the list
        // empty.
        switch (sourceType) {
            case 1:
                for (HueResource light : bridge.getLights()) {
                    lightCombo.getItems().add(light.name);
                }
                break;
            case 2:
                for (HueResource room : bridge.getRooms()) {
                    lightCombo.getItems().add(room.name);
                }
                break;
            case 3:
                for (HueResource zone : bridge.getZones()) {
                    lightCombo.getItems().add(zone.name);
                }
                break;
            default:
                break;
        }
    }

    private void selectLightByName(String lightName) {
        // The name is stored even when no entry matches; in that case lightId and sourceType keep
        // their previous values.
        this.lightName = lightName;
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            return;
        }
        // The branch follows the visible type label rather than sourceType, and each match sets
        // sourceType to agree with it. Matching ignores case and stops at the first hit, so when
        // two entries share a name only the first one's id is used.
        if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_light"))) {
            // Like refreshLights, this falls back to the first bridge when bridgeIp names no
            // bridge that BridgeManager can find.
            for (HueResource light : bridge.getLights()) {
                if (light.name.equalsIgnoreCase(lightName)) {
                    this.lightId = light.id;
                    this.sourceType = 1;
                    return;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_room"))) {
            for (HueResource room : bridge.getRooms()) {
                if (room.name.equalsIgnoreCase(lightName)) {
                    this.lightId = room.id;
                    this.sourceType = 2;
                    return;
                }
            }
        } else if (typeCombo.getValue().equalsIgnoreCase(Messages.getMessage("Option.Hue_type_zone"))) {
            for (HueResource zone : bridge.getZones()) {
                if (zone.name.equalsIgnoreCase(lightName)) {
                    this.lightId = zone.id;
                    this.sourceType = 3;
                    return;
                }
            }
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Both entry points build the same row from the same arguments.
        return buildControls(w, marginTop, marginBottom, r, extra);
    }
}
