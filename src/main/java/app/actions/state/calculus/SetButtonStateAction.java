/*
 * Holds an on/off flag for a button and offers an On/Off combo box to choose it. buttonState is
 * the only data. The combo box handler writes it, toJson and loadJson persist it under
 * KEY_STATE_TRUEFALSE, and getName2 turns it into " ON" or " OFF" for getLegacyName.
 */
package app.actions.state.calculus;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class SetButtonStateAction extends Action2 {

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Off until loadJson or the combo box sets it.
	 */
	private boolean buttonState = false;

	/**
	 * Package-private and replaced on each buildRow call; dispose clears whichever box was built
	 * last.
	 */
	ComboBox<String> stateComboBox;

	public SetButtonStateAction() {
		this.setProperty("link_ref", "set_button_state");
	}

	@Override
	public void dispose() {
		// The null check lets dispose run more than once; later calls only reach super.dispose.
		if(stateComboBox != null) {
			stateComboBox.getItems().clear();
	        stateComboBox.setCellFactory(null);
	        stateComboBox = null;
		}

        super.dispose();
    }

	@Override
	public void execute(StringMap variables) {
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
    	// KEY_TYPE tags the type; the flag is stored as a JSON boolean along with the enabled
    	// flag.
    	json.put("KEY_TYPE", "LOGIC_SET_BUTTON_STATE_ACTION");
    	json.put("kIEn", isEnabled());
    	json.put("KEY_STATE_TRUEFALSE", buttonState);
    	return json;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// getBoolean is reached only when the key exists; org.json also accepts the strings "true"
		// and "false" there.
		if(json.has("KEY_STATE_TRUEFALSE"))
			buttonState = json.getBoolean("KEY_STATE_TRUEFALSE");

		if(json.has("kIEn"))
			this.setEnabled(json.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		// Example: an on state reads "[Set Button State]  ON", with two spaces because getName2
		// starts with one.
		return "["+getTitle()+"] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Set Button State";
	}

	@Override
	public String getName2() {
		return buttonState ? " ON" : " OFF";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.getPrimaryColor(1);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.getSecondaryColor(1);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	public boolean getButtonState() {
		return buttonState;
	}

	public void setButtonState(boolean buttonState) {
		this.buttonState = buttonState;
	}

	@Override
	public int getThemeColorIndex() {
		return 17;
	}

	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra){

        String sColor = Colors.fromFxColor(getColor());
        String altColor = Colors.fromFxColor(getAltColor());

        // There is no cache check here, so each call builds a new row and a new combo box and
        // replaces the stored references.
        row = new HBox(0.0);

        Label id = new Label(Messages.getMessage("LogicSetButtonState.prefix"));
        id.setStyle("-fx-background-color: " + sColor + ";-fx-background-radius: "+r+" 0 0 "+extra+"; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
        row.getChildren().add(id);

        StackPane cStates = new StackPane();
        cStates.setStyle("-fx-background-color: " + sColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
        stateComboBox = new ComboBox<>();
        stateComboBox.setStyle("-fx-background-color: " + altColor +";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        // Filled cells get the altColor background; empty or null cells clear both text and style,
        // so a reused cell shows nothing left over.
        stateComboBox.setCellFactory(list -> new ListCell<String>() {
            @Override protected void updateItem(String item, boolean empty) {
            	setCellContent(item, empty);
            }

            protected void setCellContent(String item, boolean empty) {
                // super.updateItem must run first so the cell's stored item and empty flag match
                // what it displays.
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: "
                            + altColor
                            + ";");
                }
            }
        });
        stateComboBox.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if(stateComboBox.getValue() != null) {
					// Only "On" maps to true; "Off" and any other text map to false. A null value,
					// as when the selection is cleared, leaves the flag unchanged.
					setButtonState(stateComboBox.getValue().equals("On") ? true : false);
				}
			}
		});
        // The shown value is taken from buttonState before the two items are added.
        stateComboBox.setValue(buttonState ? "On" : "Off");
        stateComboBox.getItems().add("On");
        stateComboBox.getItems().add("Off");
        cStates.getChildren().add(stateComboBox);
        row.getChildren().add(cStates);

        return row;
	}

    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    	// Delegates to buildRow, so each label pane request gets a newly built row.
    	return buildRow(w, marginTop, marginBottom, r, extra);
    }

}
