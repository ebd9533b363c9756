package app.xsplit.event;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;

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

/**
 * Event that matches the XSplit streaming state for one service type; state 1 means start and
 * state 2 means stop.
 */
public class StreamingEvent extends Action2 {
    
    
    /**
     * Allowed in contexts 0, 1 and 3, the same as the scene change event.
     */
    final public static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(3);         
    }

    /**
     * The default is state 1 with "Twitch", and a fresh instance saves these values.
     */
    private int streamState = 1;
    private String streamType = "Twitch";
    ComboBox<String> statusCombo;
    ComboBox<String> typeCombo;


    /**
     * This function will be called when the action needs to be executed
     */
    @Override
    public void execute(StringMap variableMap) {
        
    }
    
    /**
     * Saves the state of this action object as a string.
     * 
     * @return A JSONString that can be read by the loadJson method.
     */
    @Override
    public String toJsonString(){
        return toJson().toString();
    }
    
    /**
     * Converts this action to a JSONObject
     * 
     * @return A JSONObject representing this action.
     */
    @Override
    public JSONObject toJson(){
        JSONObject json = new JSONObject();
        json.put("KEY_TYPE", "XSPLIT_STREAMING_EVENT");
        // The short keys are read back by loadJson; renaming either one would make saved events
        // fall back to their defaults.
        json.put("kV", this.streamState);
        json.put("kB", this.streamType);
        return json;
    }
    
    /**
     * Loads the state of this action from a JSON string
     * 
     * @param json The string to read the state from
     */
    @Override
    public void loadJson(String json){
        JSONObject o = new JSONObject(json);
        if(o.has("kV")){
            // The stored state is not checked, so a value other than 1 or 2 makes stateLabel
            // return null.
            this.streamState = o.getInt("kV");
        }
        if(o.has("kB")){
            this.streamType = o.getString("kB");
        }
         
    }
    
    /**
     * Returns the legacy name of this action.
     * @return [TITLE] NAME
     */
    @Override
    public String getLegacyName(){
        return "[" + getTitle() + "] " + getName2();
    }
    /**
     * Gets the title for this action
     */
    @Override
    public String getTitle() {
        return "When XSplit Streaming state";
    }

    /**
     * Gets the name for this action 
     */
    @Override
    public String getName2() {
        // For example, state 2 with YouTube gives the stop label followed by " stream with
        // YouTube".
        return stateLabel(streamState) + " stream with " + streamType;
    }
    /**
     * Gets the main color for this action, this color is used to draw the label while configuring the action
     */
    @Override
    public Color getColor(){
        return ThemeSchemes.current.getMainColor(0);
    }
    /**
     * Gets the alt color for this action, this color is used to draw the background for the field while configuring the action
     */   
    @Override
    public Color getAltColor(){
        return ThemeSchemes.current.getAltColor(0);
    }
    /**
     * Return true if this action can be edited.
     */
    @Override
    public boolean isEdit() {
        return false;
    }
    
    public void setStreamState(int value){
        this.streamState = value;
    }
    
    public void setStreamType(String value){
        this.streamType = value;
    }

    public HBox createNode(int w, int marginTop, int marginBottom, int r, int extra) {

        String trimColor = Colors.fromFxColor(getColor());
        String trackColor = Colors.fromFxColor(getAltColor());
                
        HBox hbox = new HBox(0f);
        Label stateDesc = new Label(Messages.getMessage("XSplitOnStreamingStateChangeEvent.prefix"));
        String labelStyle = "-fx-background-color: %s;"
                + "-fx-background-radius: 10 0 0 0; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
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
                

        typeCombo = new ComboBox();
        typeCombo.setStyle(("-fx-background-color: %s;"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;").replace("%s", trackColor));
        
        typeCombo.setCellFactory((ListView<String> param) -> new StreamTypeCell(this, trackColor));
               
        typeCombo.setOnAction(new StreamTypeHandler(this));

        // This order is the order of the dropdown; a saved type that is not in the list is still
        // set as the value.
        typeCombo.getItems().add("Twitch");
        typeCombo.getItems().add("YouTube");
        typeCombo.getItems().add("Facebook");
        typeCombo.getItems().add("Restream");
        typeCombo.getItems().add("YouNow");
        typeCombo.getItems().add("Ustream");
        typeCombo.getItems().add("GoodGame");        
        typeCombo.getItems().add("Periscope");
        typeCombo.getItems().add("Custom RTMP");
        typeCombo.setValue(streamType);
        
        spane.getChildren().add(typeCombo);
        hbox.getChildren().add(spane);

         StackPane spane2 = new StackPane();
        String styleString2 = "-fx-background-color: %s;"
                + "\t-fx-pref-height: 36px;"
                + "-fx-padding: 0 10 0 10;"
                + "-fx-background-radius: 0 10 0 0;"
                + "-fx-text-fill: #ffffff;";
        spane2.setStyle(styleString2.replace("%s", trimColor));
        

        statusCombo = new ComboBox();
        statusCombo.setStyle(("-fx-background-color: %s;"
                + "-fx-background-radius: 10 10 10 10;"
                + "-fx-border-width: 0px;"
                + "-fx-text-fill: #ffffff;").replace("%s", trackColor));
        statusCombo.setCellFactory((ListView<String> param) -> new StreamStateCell(this, trackColor));
        
        statusCombo.setOnAction(new StreamStateHandler(this));

        
        // The items are the same labels that stateLabel returns, so parseState can match them.
        statusCombo.getItems().add(stateLabel(1));
        statusCombo.getItems().add(stateLabel(2));
        statusCombo.setValue(stateLabel(streamState));
        
        spane2.getChildren().add(statusCombo);
        hbox.getChildren().add(spane2);

        // Set top and bottom margins for each part
        HBox.setMargin(stateDesc, new Insets(marginTop, 0f, marginBottom, 0f));
        HBox.setMargin(spane2, new Insets(marginTop, 0f, marginBottom, 0f));
        HBox.setMargin(spane, new Insets(marginTop, 0f, marginBottom, 0f));

        return hbox;
    }

    /**
     * Only 1 and 2 map to a label; any other value gives null.
     */
    private String stateLabel(int streamState){
        switch(streamState){
            case 1:
                return Messages.getMessage("General_start");
            case 2:
                return Messages.getMessage("General_stop");                
        }
        return null;
    }
    
    /**
     * Compared case-insensitively against the localized labels; any text that does not match,
     * including null, gives 2, meaning stop.
     */
    public int parseState(String name){
        if(Messages.getMessage("General_start").equalsIgnoreCase(name)){
            return 1;
        }
        if(Messages.getMessage("General_stop").equalsIgnoreCase(name)){
            return 2;
        }                
        return 2;
    }
    
    
    
    
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

        return createNode(w, marginTop, marginBottom, r, extra);
    }
    
    
}
