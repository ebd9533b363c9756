package app.hue.action;

import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.hue.Bridge;
import app.hue.BridgeManager;
import app.hue.HueResource;
import app.hue.Scene2;
import app.util.Colors;
import app.util.HttpRequests;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that recalls a scene of a Hue room or zone through the bridge's group action URL.
 */
public class HueSetSceneAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    private String bridgeIp = "";
    // 2 = room, 3 = zone
    private int sourceType = 2;
    private String groupName = "";
    private String groupId = "";
    private Scene2 scene = Scene2.emptyScene();

    private ComboBox<String> bridgeCombo;
    private ComboBox<String> typeCombo;
    private ComboBox<String> groupCombo;
    private ComboBox<Scene2> sceneCombo;

    public HueSetSceneAction() {
        setProperty("link_ref", "hue-set-scene");
    }

    @Override
    public void execute(StringMap context) {
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        if (bridge == null) {
            bridge = BridgeManager.firstBridge();
        }
        if (bridge == null) {
            Logger.getInstance().logError("Philips Hue", "Could not retrieve bridge for given IP, please connect a Philips Hue Bridge or recreate the action and try again");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("scene", scene.getId());
        HttpRequests.httpPutSimple(BridgeManager.groupActionUrl(bridge, groupId), body.toString());
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "HUE_LIGHT_SCENE_ACTION");
        json.put("kIEn", isEnabled());
        json.put("kB", bridgeIp);
        json.put("KEY_LIGHT_SOURCE_TYPE_VALUE", sourceType);
        json.put("KEY_LIGHT_NAME_VALUE", groupName);
        json.put("KEY_LIGHT_ID_VALUE", groupId);
        json.put("kScene", scene.toJson());
        return json;
    }

    @Override
    public void loadJson(String data) {
        JSONObject json = new JSONObject(data);
        if (json.has("kB")) bridgeIp = json.getString("kB");
        if (json.has("KEY_LIGHT_SOURCE_TYPE_VALUE")) sourceType = json.getInt("KEY_LIGHT_SOURCE_TYPE_VALUE");
        if (json.has("KEY_LIGHT_NAME_VALUE")) groupName = json.getString("KEY_LIGHT_NAME_VALUE");
        if (json.has("KEY_LIGHT_ID_VALUE")) groupId = json.getString("KEY_LIGHT_ID_VALUE");
        if (json.has("kScene")) scene.loadJson(json.getJSONObject("kScene").toString());
        if (json.has("kIEn")) setEnabled(json.optBoolean("kIEn", true));
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return Messages.getMessage("TouchObjectFrame.MenuItem_hue_set_scene");
    }

    @Override
    public String getName2() {
        return groupName + " to " + scene;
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

    private <T> ComboBox<T> addCombo(HBox row, String color, String altColor, String radius) {
        StackPane container = new StackPane();
        container.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: " + radius + ";-fx-text-fill: #ffffff;");
        ComboBox<T> combo = new ComboBox<>();
        combo.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        combo.setCellFactory(list -> new ListCell<T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                    return;
                }
                setText(item.toString());
                setStyle("-fx-background-color: " + altColor + ";");
            }
        });
        container.getChildren().add(combo);
        row.getChildren().add(container);
        return combo;
    }

    public HBox buildControls(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        HBox main = new HBox(0);

        Label actionLabel = new Label(getTitle());
        actionLabel.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        main.getChildren().add(actionLabel);

        bridgeCombo = addCombo(main, color, altColor, "0 0 0 0");
        bridgeCombo.setValue(bridgeIp);
        bridgeCombo.setOnAction(e -> {
            bridgeIp = bridgeCombo.getValue();
            refreshGroups();
        });

        typeCombo = addCombo(main, color, altColor, "0 0 0 0");
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_room"));
        typeCombo.getItems().add(Messages.getMessage("Option.Hue_type_zone"));
        typeCombo.setValue(HueResource.typeLabel(sourceType));
        typeCombo.setOnAction(e -> {
            sourceType = HueResource.typeCode(typeCombo.getValue());
            refreshGroups();
        });

        groupCombo = addCombo(main, color, altColor, "0 0 0 0");
        groupCombo.setValue(groupName);
        groupCombo.setOnAction(e -> selectGroup(groupCombo.getValue()));

        sceneCombo = addCombo(main, color, altColor, "0 10 10 0");
        sceneCombo.setValue(scene);
        sceneCombo.setOnAction(e -> {
            if (sceneCombo.getValue() != null) {
                scene = sceneCombo.getValue();
            }
        });

        for (javafx.scene.Node node : main.getChildren()) {
            HBox.setMargin(node, new Insets(marginTop, 0, marginBottom, 0));
        }

        refreshBridges();
        refreshGroups();
        refreshScenes();
        return main;
    }

    private void refreshBridges() {
        bridgeCombo.getItems().clear();
        for (Bridge bridge : BridgeManager.bridges) {
            bridgeCombo.getItems().add(bridge.getIp());
        }
        if ((bridgeCombo.getValue() == null || bridgeCombo.getValue().isEmpty()) && bridgeCombo.getItems().size() > 0) {
            bridgeCombo.setValue(bridgeCombo.getItems().get(0));
            bridgeIp = bridgeCombo.getItems().get(0);
        }
    }

    private Bridge currentBridge() {
        Bridge bridge = BridgeManager.findBridge(bridgeIp);
        return bridge != null ? bridge : BridgeManager.firstBridge();
    }

    private ArrayList<HueResource> currentGroups() {
        Bridge bridge = currentBridge();
        if (bridge == null) {
            return new ArrayList<>();
        }
        return sourceType == 3 ? bridge.getZones() : bridge.getRooms();
    }

    private void refreshGroups() {
        groupCombo.getItems().clear();
        for (HueResource group : currentGroups()) {
            groupCombo.getItems().add(group.name);
        }
    }

    private void selectGroup(String name) {
        for (HueResource group : currentGroups()) {
            if (group.name.equalsIgnoreCase(name)) {
                groupName = group.name;
                groupId = group.id;
                refreshScenes();
                return;
            }
        }
    }

    private void refreshScenes() {
        sceneCombo.getItems().clear();
        Bridge bridge = currentBridge();
        if (bridge != null) {
            sceneCombo.getItems().addAll(bridge.getScenesInGroup(groupId));
        }
        if (sceneCombo.getItems().isEmpty()) {
            sceneCombo.getItems().add(Scene2.emptyScene());
        }
    }

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildControls(w, marginTop, marginBottom, r, extra);
    }
}
