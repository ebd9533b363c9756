/*
 * Holds the selected XSplitScene and, when run, posts the scene's id in a NameValue on the shared
 * event bus. toJson and loadJson save and restore the scene under "KEY_SCENE_VALUE" together with
 * the enabled flag. buildNode shows a title label next to a combo box filled from the controller's
 * current scene list. SceneCell draws the entries, and SceneActionHandler writes the user's pick
 * back through setScene.
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.util.Colors;
import app.util.EventBusHolder;
import app.value.holder.NameValue;
import app.xsplit.XSplitScene;
import app.xsplit.XSplitController;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SetSceneAction
        extends Action2 {
    public static final HashSet<Integer> IS_ALLOWED_IN;

    static {
        IS_ALLOWED_IN = new HashSet<Integer>();
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Starts as a scene built from an empty string rather than null, so execute, getName2 and
     * toJson have an object to work on before any scene is chosen.
     */
    private XSplitScene scene = new XSplitScene("");

    /**
     * Package-private so SceneActionHandler can read the selection; each buildNode call replaces
     * it.
     */
    ComboBox<XSplitScene> sceneBox;

    public SetSceneAction() {
        this.setProperty("link_ref", "xsplit-set-scene");
    }

    @Override
    public void execute(StringMap stringMap) {
        // Posts directly on the calling thread, unlike RecordingAction, which defers its post
        // through Platform.runLater.
        EventBusHolder.getBus().post(new NameValue(getScene().getId()));

    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("KEY_TYPE", "XSPLIT_SCENE_SELECTION_ACTION");
        jsonObject.put("kIEn", isEnabled());
        jsonObject.put("KEY_SCENE_VALUE", this.scene.toJson());
        return jsonObject;
    }

    @Override
    public void loadJson(String s) {
        JSONObject jsonobject = new JSONObject(s);
        if (jsonobject.has("KEY_SCENE_VALUE")) {
            // Updates the existing scene object in place from the nested JSON text instead of
            // replacing it.
            scene.updateFromJson(jsonobject.getString("KEY_SCENE_VALUE"));
        }
        if (jsonobject.has("kIEn")) {
            setEnabled(jsonobject.optBoolean("kIEn", true));
        }
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    @Override
    public String getTitle() {
        return "XSplit Set Scene";
    }

    @Override
    public String getName2() {
        return scene.getName();
    }


    @Override
    public Color getColor() {
        return ThemeSchemes.ThemeColors.getColor(18);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.ThemeColors.getAltColor(18);
    }


    public void setScene(XSplitScene scene) {
        this.scene = scene;
    }

    public XSplitScene getScene() {
        return scene;
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra) {
        String color = Colors.fromFxColor(this.getColor());
        String altColor = Colors.fromFxColor(this.getAltColor());
        HBox rowPane = new HBox(0);
        Label label = new Label(getTitle());
        // The corner radii come from the r and extra arguments, so callers decide how round
        // the title's left corners are.
        label.setStyle("-fx-background-color: " + color + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        rowPane.getChildren().add(label);
        StackPane vPane = new StackPane();
        // The combo box holder rounds only its right corners, closing the shape that the title
        // label starts on the left.
        vPane.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        sceneBox = new ComboBox<>();
        sceneBox.setStyle("-fx-background-color: " + altColor + ";" + "-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        sceneBox.setCellFactory((listView) -> new SceneCell(this, altColor));
        sceneBox.setOnAction(new SceneActionHandler(this));
        // Items are copied from the controller's scene list at build time, so scenes added later
        // appear only when the row is rebuilt.
        sceneBox.getItems().addAll(XSplitController.getInstance().getScenes());
        // Preselects only when a scene is held; that scene need not be one of the items just
        // loaded.
        if (getScene()!= null) {
            sceneBox.setValue(getScene());
        }
        vPane.getChildren().add(sceneBox);
        rowPane.getChildren().add(vPane);
        HBox.setMargin(label, new Insets(marginTop, 0.0, marginBottom, 0.0));
        HBox.setMargin(vPane, new Insets(marginTop, 0.0, marginBottom, 0.0));
        return rowPane;
    }


    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildNode(w, marginTop, marginBottom, r, extra);
    }
}
