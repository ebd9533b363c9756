package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

/**
 * Action that makes an OBS scene the current (program) scene.
 */
public class ObsSetSceneAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    String sceneName = "";
    ComboBox<String> sceneBox;

    public ObsSetSceneAction() {
        setProperty("link_ref", "obs-set-scene");
    }

    @Override
    public void dispose() {
        if (sceneBox != null) {
            sceneBox.getItems().clear();
            sceneBox.setCellFactory(null);
            sceneBox = null;
        }
        super.dispose();
    }

    @Override
    public void execute(StringMap data) {
        ObsManager.getInstance().findScene(sceneName).activate();
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("KEY_TYPE", "OBS_SCENE_SELECTION_ACTION");
        obj.put("kIEn", isEnabled());
        obj.put("KEY_SCENE", sceneName);
        return obj;
    }

    @Override
    public void loadJson(String json) {
        JSONObject obj = new JSONObject(json);
        if (obj.has("KEY_SCENE")) {
            sceneName = obj.getString("KEY_SCENE");
        }
        if (obj.has("kIEn")) {
            setEnabled(obj.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "OBS Set Scene";
    }

    @Override
    public String getName2() {
        return sceneName;
    }

    public String getSceneName() {
        return sceneName;
    }

    public void setSceneName(String sceneName) {
        this.sceneName = sceneName;
    }

    /**
     * Shows the stored scene name in the selector, once the row has been built.
     */
    public void refreshSelector() {
        if (sceneBox != null) {
            sceneBox.setValue(sceneName);
        }
    }

    @Override
    public Color getColor() {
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

    /**
     * The text in front of the scene selector.
     */
    protected String getPrefix() {
        return Messages.getMessage("ObsSetSceneAction.prefix_set_scene");
    }

    public HBox buildView(int paneInset, int insetBottom, int radiusTop, int radiusBottom, Hyperlink link, int level) {
        setLevel(level);
        String color = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());
        if (row != null) {
            return row;
        }
        row = new HBox(0);
        Label lbl = new Label(getPrefix());
        lbl.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(lbl);
        StackPane pane = new StackPane();
        pane.setStyle("-fx-background-color: " + color + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        sceneBox = new ComboBox<String>();
        sceneBox.setStyle("-fx-background-color: " + altColor + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        sceneBox.setCellFactory(lv -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: " + altColor + ";");
                }
            }
        });
        sceneBox.setOnAction(e -> {
            setSceneName(sceneBox.getValue());
            updateLink(link);
        });
        sceneBox.setValue(sceneName);
        Platform.runLater(() -> {
            if (sceneBox != null) {
                sceneBox.getItems().addAll(ObsManager.getInstance().getSceneNames());
            }
        });
        pane.getChildren().add(sceneBox);
        row.getChildren().add(pane);
        HBox.setMargin(lbl, new Insets(paneInset, 0, insetBottom, 0));
        HBox.setMargin(pane, new Insets(paneInset, 0, insetBottom, 0));
        return row;
    }

    @Override
    public Pane createPaneWithLink(int inset, int paneInset, int insetBottom, int radiusTop, int radiusBottom, Hyperlink link, int level) {
        return buildView(paneInset, insetBottom, radiusTop, radiusBottom, link, level);
    }
}
