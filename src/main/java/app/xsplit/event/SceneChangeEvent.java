/*
 * A trigger that compares state-change notifications reporting an XSplit scene switch against a
 * saved scene name, with an optional inverted match, and builds a two-combo editor for both
 * settings. runAction reads the StateChangeEvent's combined name and extra text, and returns 1
 * only when the extra text passes the is/is-not comparison. The scene name and the inversion flag
 * are the only saved state. toJson and loadJson round-trip them, and getName2 and getTitle build
 * labels from them. createNode builds the editor and keeps its two combo boxes in package fields,
 * which the handler classes in this package read back whenever the user picks a value.
 */
package app.xsplit.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;
import app.xsplit.XSplitScene;
import app.xsplit.XSplitController;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SceneChangeEvent extends Action2 {


    final public static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);         
    }

    /**
     * Defaults are an empty name and a plain match. loadJson overwrites each field only when its
     * key is present, so saved JSON that lacks a key keeps these defaults.
     */
    private String sceneName = "";
    private boolean invertMatch = false;
        


    public SceneChangeEvent() {

        
    }

    @Override
    public void execute(StringMap variableMap) {
       
    }

    /**
     * Returns 1 for a match and 2 otherwise, including for any config that is not a
     * StateChangeEvent. Example with sceneName "Live" and no inversion: extra "Live" gives 1 and
     * "Intro" gives 2. With inversion, "Intro" gives 1 and "Live" gives 2.
     */
    @Override
    public int runAction(Config config, Page page, int currentMode, int currentSelectedID, StringMap variableMap, ClientConnection connection) {
        if (config instanceof StateChangeEvent event) {
            
            String name = event.getCombined();
            String meta = event.getExtra();
            // The state name is compared ignoring case, but the scene text below uses equals, so
            // "live" does not match a saved "Live". A null extra text gives 2.
            if (event == null || !name.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED") || meta == null) {
                return 2;
            }
            
            if(isInverted()){
                if(!meta.equals(getSceneName()))return 1;
            } else {
                 if(meta.equals(getSceneName()))return 1;                
            }
            
        }
        return 2;
    }

    @Override
    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * These keys are the ones loadJson reads back; KEY_TYPE is written, but loadJson does not read
     * it.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "ON_XSPLIT_SCENE_CHANGE");
        json.put("KEY_SCENE_NAME", this.sceneName);
        json.put("KEY_IS_NOT_EQUAL", this.invertMatch);
        return json;
    }

    /**
     * Each field changes only if its key exists, so partial JSON updates just that field. A string
     * that is not valid JSON makes the JSONObject constructor throw.
     */
    @Override
    public void loadJson(String json) {
        JSONObject jo = new JSONObject(json);
        if (jo.has("KEY_SCENE_NAME")) {
            this.sceneName = jo.getString("KEY_SCENE_NAME");
        }
        
        if (jo.has("KEY_IS_NOT_EQUAL")) {
            this.invertMatch = jo.getBoolean("KEY_IS_NOT_EQUAL");
        }
        
    }

    @Override
    public String getLegacyName() {
        return "[" + getTitle() + "] " + getName2();
    }

    /**
     * Because the title already contains getName2, getLegacyName repeats the name. For an inverted
     * "Live" it gives "[On XSplit Scene change to IS NOT Live] IS NOT Live".
     */
    @Override
    public String getTitle() {
        return "On XSplit Scene change to " + getName2();
    }

    @Override
    public String getName2() {
        if(invertMatch) return "IS NOT " + sceneName;
        return sceneName;
    }

    @Override
    public Color getColor() {
        return ThemeSchemes.current.getMainColor(0);
    }

    @Override
    public Color getAltColor() {
        return ThemeSchemes.current.getAltColor(0);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    @Override
    public boolean isEvent() {
        return true;
    }
    
    public String getSceneName(){
        return this.sceneName;
    }
    
    public void setSceneName(String scene){
        this.sceneName = scene;
    }
    
    public boolean isInverted(){
        return this.invertMatch;
    }
    
    public void setInverted(boolean inverted){
        this.invertMatch = inverted;
    }
    
    
    /**
     * Package-visible so that SceneSelectHandler and SceneStateHandler can read the current
     * selections. Both are null until createNode runs, and each call replaces them.
     */
    ComboBox<XSplitScene> sceneCombo;
    ComboBox<String> stateCombo;
    
    
    /**
     * Lays out, left to right, a prefix label, the is/is-not combo, a "changed to" label and the
     * scene combo. The first label rounds only its top-left corner and the last pane only its
     * top-right, so the four parts read as one bar.
     */
    public HBox createNode(int w, int marginTop, int marginBottom, int r, int extra) {

        String trimColor = Colors.fromFxColor(getColor());
        String trackColor = Colors.fromFxColor(getAltColor());
                
        HBox hbox = new HBox(0f);
        Label stateDesc = new Label(Messages.getMessage("XSplitOnSceneChangeEvent.on_scene_changed_prefix"));
        String labelStyle = "-fx-background-color: %s;"
                + "-fx-background-radius: 10 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;";
        labelStyle = labelStyle.replace("%s", trimColor);
        stateDesc.setStyle(labelStyle);
        hbox.getChildren().add(stateDesc);

        StackPane spane = new StackPane();
        String styleString = "-fx-background-color: %s;"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;";
        spane.setStyle(styleString.replace("%s", trimColor));
                

        stateCombo = new ComboBox();
        stateCombo.setStyle(("-fx-background-color: %s;"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;").replace("%s", trackColor));
        stateCombo.setCellFactory((ListView<String> param) -> new SceneNameCell(this, trackColor));
        // The handler is attached before setValue below, so setting the initial value can already
        // fire it; it then writes the same inversion flag back.
        stateCombo.setOnAction(new SceneStateHandler(this));

        // The value comes from invertMatch and is set before the two choices are added. The
        // handler treats only "is not", in any letter case, as inverted.
        stateCombo.setValue(invertMatch?"is not":"is");
        stateCombo.getItems().clear();
        stateCombo.getItems().add("is");
        stateCombo.getItems().add("is not");

        spane.getChildren().add(stateCombo);
        hbox.getChildren().add(spane);

         Label stateDesc2 = new Label(Messages.getMessage("OnSlobsSceneSelected.changed_to"));
        String labelStyle2 = "-fx-background-color: %s;"
                + "-fx-background-radius: 0 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;";
        labelStyle2 = labelStyle2.replace("%s", trimColor);
        stateDesc2.setStyle(labelStyle2);
        hbox.getChildren().add(stateDesc2);        

        StackPane spane2 = new StackPane();
        String styleString2 = "-fx-background-color: %s;"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 0 0;"
                + "-fx-text-fill: #ffffff;";
        spane2.setStyle(styleString2.replace("%s", trimColor));
        
       

        sceneCombo = new ComboBox();
        sceneCombo.setStyle(("-fx-background-color: %s;"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;"
                + "-fx-font-size: 13px;").replace("%s", trackColor));
        sceneCombo.setCellFactory((ListView<XSplitScene> param) -> new SceneItemCell(this, trackColor));
        sceneCombo.setOnAction(new SceneSelectHandler(this));
        
        
        sceneCombo.getItems().clear();

        // Lists the scenes the controller currently knows; the saved name may not be among them.
        sceneCombo.getItems().addAll(XSplitController.getInstance().getScenes());

        // An unknown scene name still gets shown through a placeholder scene
        XSplitScene target = null;
        // Skipped only when the name is null; with the default empty name the lookup still runs.
        if (this.getSceneName() != null) {
            
            target = XSplitController.getInstance().findScene(this.getSceneName());
            if(target == null)target = new XSplitScene("emptyId", this.getSceneName());
            // The select handler is already attached, so this can fire SceneSelectHandler, which
            // copies the shown scene's name back into sceneName.
            sceneCombo.setValue(target);
        }
        
        spane2.getChildren().add(sceneCombo);
        hbox.getChildren().add(spane2);

        // Set top and bottom margins for each part
        HBox.setMargin(stateDesc, new Insets(marginTop, 0f, marginBottom, 0f));
        HBox.setMargin(spane2, new Insets(marginTop, 0f, marginBottom, 0f));
        HBox.setMargin(spane, new Insets(marginTop, 0f, marginBottom, 0f));
        HBox.setMargin(stateDesc2, new Insets(marginTop, 0f, marginBottom, 0f));

        return hbox;
    }

    /**
     * Both layout entry points return the same editor bar.
     */
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        return createNode(w, marginTop, marginBottom, r, extra);
    }


}
