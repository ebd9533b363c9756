/*
 * Holds an on/off flag and a button id, saves and loads them as JSON, and builds an editor row
 * that edits them in place. The row's combo box sets the flag from its "On"/"Off" choice, and the
 * text field writes each changed text to the button id. Because both widgets write straight to the
 * fields, toJson saves whatever the row last showed. The row is built once and cached, and dispose
 * releases the combo box before the base class is disposed.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SetButtonStateAction2 extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    /**
     * Saved as KEY_STATE_TRUEFALSE; false until loaded or chosen in the row.
     */
    private boolean on = false;
    /**
     * Saved as KEY_BUTTON_ID and shown in the row's text field.
     */
    private String buttonId = "";
    ComboBox<String> stateBox;
    private TextField buttonIdField;

    public SetButtonStateAction2() {
        this.setProperty("link_ref", "set_other_button_state");
    }

    @Override
    public void dispose() {
        // Clears the combo box's items and cell factory before the base class disposes, and nulls
        // the field so it is not reached again.
        if (this.stateBox != null) {
            this.stateBox.getItems().clear();
            this.stateBox.setCellFactory(null);
            this.stateBox = null;
        }
        super.dispose();
    }
   
    @Override
    public void execute(StringMap local) {
    }

    @Override
    public String toJsonString() {
        return this.toJson().toString();
    }
    
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        
        json.put("KEY_TYPE", "LOGIC_SET_OTHER_BUTTON_STATE_ACTION");
        json.put("kIEn", this.isEnabled());
        
        // Only the type tag, enabled flag, on flag and button id are saved; the row's widgets are
        // rebuilt from them.
        json.put("KEY_STATE_TRUEFALSE", this.on);
        json.put("KEY_BUTTON_ID", this.buttonId);
        
        return json;
    }

    @Override
    public void loadJson(String inJsonString) {
        JSONObject json = new JSONObject(inJsonString);
        
        // Each key is read only if present, so a missing key keeps the current value, false or ""
        // on a new action.
        if(json.has("KEY_STATE_TRUEFALSE")) {
            this.on = json.getBoolean("KEY_STATE_TRUEFALSE");
        }
        if(json.has("KEY_BUTTON_ID")) {
            this.buttonId = json.getString("KEY_BUTTON_ID");
        }
        
        if(json.has("kIEn")) {
            // optBoolean falls back to true when kIEn cannot be read as a boolean.
            this.setEnabled(json.optBoolean("kIEn", true));
        }
        
    }

    @Override
    public String getLegacyName() {
        // With the flag on and id 7 this gives "[Set Button State]  ON for button 7", with two
        // spaces because getName2 starts with one.
        return "[" + this.getTitle() + "] " + this.getName2();
    }

    @Override
    public String getTitle() {
        return "Set Button State";
    }
    
    @Override
    public String getName2() {
        return (on ? " ON " : " OFF ") + "for button " + buttonId;
    }

    @Override
    public Color getColor() {
        return ThemeColors.getColor(1);
    }

    @Override
    public Color getAltColor() {
        return ThemeColors.getAltColor(1);
    }

    @Override
    public boolean isEdit() {
        return false;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public String getButtonId() {
        return buttonId;
    }

    public void setButtonId(String buttonId) {
        this.buttonId = buttonId;
    }
    
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        return buildView(w, marginTop, marginBottom, r, extra);
    }
    
    public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
        
        // Colours are worked out before the cache check, so a cached row keeps the colours it was
        // first built with.
        String bgRGB = Colors.fromFxColor(this.getColor());
        String altRGB = Colors.fromFxColor(this.getAltColor());
        
        // The row is built once; later calls return it as is, whatever margins and radii they
        // pass.
        if(row != null) return row;
       
        row = new HBox();
        row.setSpacing(0);

        Label t = new Label(Messages.getMessage("LogicSetButtonState.prefix"));
        // The leading label takes r as its top-left and extra as its bottom-left corner radius, so
        // the row's left edge follows the caller.
        t.setStyle("-fx-background-color: " + bgRGB + ";"
                + "-fx-background-radius: " + r + " 0 0 " + extra + "; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 20;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(t);
        
        ///////////////////////////////////////////////////////////
        // STATE
        StackPane s = new StackPane();
        s.setStyle(
            "-fx-background-color: " + bgRGB + ";" +
            "	-fx-pref-height: 36px;" +
            "-fx-padding: 0 10 0 10;" +
            "-fx-background-radius: 0 0 0 0;" +
            "-fx-text-fill: #ffffff;");

        stateBox = new ComboBox<>();


        //Setting the style for ComboBox
        stateBox.setStyle(
            "-fx-background-color: " + altRGB + ";" +
            "-fx-background-radius: 10 10 10 10;" +
            "-fx-border-width: 0px;" + 
			"-fx-text-fill: #ffffff;"+
			"-fx-font-size: 13px;");

        //Callback for ListCell
        stateBox.setCellFactory(listView -> new ListCell<>() {
            // Cells are reused, so an empty cell must clear both text and style; super.updateItem
            // runs first so the cell's item and empty state stay current.
            private void updateCellText(String item, boolean empty) {
                super.updateItem(item, empty);
				
                if (empty || item == null) {
                    setText(null);
					 setStyle(null);
					
                } else {
                    setText(item);
					 setStyle("-fx-background-color: " + altRGB + ";");
					
                }
            }
			
			@Override
			protected void updateItem(String item, boolean empty) {
				updateCellText(item, empty);
			}
        });
         
        stateBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
            public void handle(ActionEvent event) {
				// Any value other than "On", including "Off", sets the flag to false; a null value
				// leaves it as is.
				if(stateBox.getValue()!=null){
					setOn(stateBox.getValue().equals("On"));
				}
            }
        });

        // The current flag picks the shown entry; the two items are added afterwards, as a combo
        // box accepts a value it does not yet list.
        stateBox.setValue(on ? "On" : "Off");

        stateBox.getItems().add("On");
		stateBox.getItems().add("Off");
		 

		s.getChildren().add(stateBox);
        row.getChildren().add(s);
        ///////////////////////////////////////////////////////////
        
        Label t2 = new Label(Messages.getMessage("LogicSetOtherButtonState.for_button_with_id"));
        t2.setStyle("-fx-background-color: " + bgRGB + "; "
                + "-fx-pref-height: 36px;"
                + "-fx-padding: 0 0 0 0;"
                + "-fx-text-fill: #ffffff;");
        row.getChildren().add(t2);
        
        ///////////////////////////////////////////////////////////
        // BUTTON ID
        StackPane s2 = new StackPane();
        s2.setStyle(
            "-fx-background-color: " + bgRGB + ";" +
            "	-fx-pref-height: 36px;" +
            "-fx-padding: 0 10 0 10;" +
            "-fx-background-radius: 0 10 10 0;" +
            "-fx-text-fill: #ffffff;");

        buttonIdField = new TextField();
        buttonIdField.setStyle(
            "-fx-background-color: " + altRGB + ";" +
            "-fx-background-radius: 10 10 10 10;" +
            "-fx-border-width: 0px;" + 
            "-fx-pref-width: 100px;" +
			"-fx-text-fill: #ffffff;"+
			"-fx-font-size: 13px;");

        buttonIdField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Every edit is written back to the button id, including one that only changes letter
            // case.
            if (!oldValue.equals(newValue)) {
                this.setButtonId(newValue);
				ThreadUtils.fitToText(buttonIdField);
            }
        });
        
        // Setting the saved id after the listener is attached runs it once, writing the same id
        // back and sizing the field; an empty id raises no change.
        buttonIdField.setText(buttonId);
		
		// Sizing again on the next pulse lets the field fit its text once it has been laid out.
		Platform.runLater(() -> { ThreadUtils.fitToText(buttonIdField); });

        s2.getChildren().add(buttonIdField);
        row.getChildren().add(s2);
        ///////////////////////////////////////////////////////////

        HBox.setMargin(t, new Insets(marginTop, 0, marginBottom, 0));
        // Every piece gets the same top and bottom margins and none at the sides, so the pieces
        // join edge to edge.
        HBox.setMargin(s, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(t2, new Insets(marginTop, 0, marginBottom, 0));
        HBox.setMargin(s2, new Insets(marginTop, 0, marginBottom, 0));
        
        return row;
    }
    
}
