/*
 * Defines an event action that matches when a button's on/off state changes to a chosen value.
 * runAction checks an incoming state-change config against the button's position, the page path
 * and the chosen state, and returns 1 on a match and 2 otherwise. The chosen state is a boolean
 * that is saved to and loaded from JSON. createLabelPane edits it through an On/Off dropdown whose
 * handler writes the selection back into the state.
 */
package app.obs.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnButtonStateChangeEvent extends Action2 {
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
	}
	
	ComboBox<String> stateCombo;
	
	/**
	 * Defaults to false, which shows as OFF and selects "Off" in the dropdown.
	 */
	private boolean state = false;

	public OnButtonStateChangeEvent() {
		setProperty("link_ref", "when-button-state-changes");
	}

	@Override
	public void execute(StringMap obs) {
		
	}
	
	@Override
	public int runAction(Config config, Page page, int id, int abstractId, StringMap obs, ClientConnection conn) {
		// Any config that is not a StateChangeEvent, including null, gives 2.
		if (config instanceof StateChangeEvent) {
			StateChangeEvent stateChangeEvent = (StateChangeEvent) config;
			
			// All three must hold: the same coordinate as (id, abstractId), a page path equal to
			// the target name ignoring case, and the event's enabled flag equal to the chosen
			// state. E.g. a button at (3, 5) turned on while state is true gives 1, while turning
			// it off gives 2.
			if (stateChangeEvent.getPosition().sameAs(new Coordinate(id, abstractId)) && page.getPath().equalsIgnoreCase(stateChangeEvent.getTargetName()) 
					&& stateChangeEvent.isEnabled() == this.getState()) {
				return 1;
			} else {
				return 2;
			}
		}
		
		return 2;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jo = new JSONObject();
		// Only the type tag and the chosen state are written; loadJson reads the state back under
		// the same key.
		jo.put("KEY_TYPE", "ON_BUTTON_STATE_CHANGE");
		jo.put("KEY_STATE_TRUEFALSE", this.state);
		return jo;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject jo = new JSONObject(jsonString);
		// When the key is absent the current state is kept.
		if (jo.has("KEY_STATE_TRUEFALSE")) {
			this.state = jo.getBoolean("KEY_STATE_TRUEFALSE");
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "On Button State Change";
	}

	@Override
	public String getName2() {
		// Because of the leading space, getLegacyName yields "[On Button State Change]  ON" with
		// two spaces.
		return state? " ON": " OFF";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.activeScheme.getColor(0);
	}
	
	@Override
	public Color getAltColor() {
		return ThemeSchemes.activeScheme.getAltColor(0);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}
	
	public boolean getState() {
		return state;
	}
	
	public void setState(boolean value) {
		state = value;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
    	
    	String actionColor = Colors.fromFxColor(getColor());
    	String actionAltColor = Colors.fromFxColor(getAltColor());
    	
    	Label prefix = new Label(Messages.getMessage("OnButtonChangeEvent.prefix"));
    	prefix.setStyle("-fx-background-color: "+actionColor+";" 
     				+ "-fx-background-radius: 10 0 0 0;" 
     				+ " -fx-pref-height: 36px; -fx-min-height: 36px; -fx-max-height: 36px;"
     				+ "-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
    	 
    	HBox h = new HBox(0);
    	h.getChildren().add(prefix);
    	
    	StackPane valuePane = new StackPane();
    	valuePane.setStyle("-fx-background-color: "+actionColor+";" 
     				+ " -fx-pref-height: 36px; -fx-min-height: 36px; -fx-max-height: 36px;"
     				+ "-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");
    	
    	// Each call builds a new dropdown and replaces this field, so stateCombo refers to the
    	// most recently built pane.
    	stateCombo = new ComboBox<>();
    	
    	stateCombo.setStyle("-fx-background-color: "+actionAltColor+";-fx-background-radius: 10 10 10 10;"
    			+ "-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
        
    	stateCombo.setCellFactory(listView -> new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Clearing the style on empty cells stops a reused cell from keeping the coloured
                // background of its previous item.
                if (empty || item == null) {
                    setText(null);
                    setStyle(null);
                } else {
                    setText(item);
                    setStyle("-fx-background-color: "+actionAltColor+";"); 
                }
            }
        });
    	
    	stateCombo.setOnAction(new EventHandler<ActionEvent>() {
    		@Override
    		public void handle(final ActionEvent e) {
    			// Only the exact text "On" gives true; "Off" gives false.
    			setState(stateCombo.getValue().equals("On"));
    		}
    	});
    	
    	// The handler is already installed, so setting the value here can fire it; it then writes
    	// back the same state, and nothing changes.
    	stateCombo.setValue(state ? "On" : "Off");
    	stateCombo.getItems().add("On");
    	stateCombo.getItems().add("Off");
    	
    	valuePane.getChildren().add(stateCombo);
     	 
     	h.getChildren().add(valuePane);
     	
    	// Both children get the same top and bottom margins so the label and the dropdown line up.
    	HBox.setMargin(prefix, new Insets(marginTop, 0, marginBottom, 0));
    	HBox.setMargin(valuePane, new Insets(marginTop, 0, marginBottom, 0));
    	
    	return h;
	};
}
