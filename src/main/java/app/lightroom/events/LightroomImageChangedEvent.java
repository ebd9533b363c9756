/*
 * Defines an event action that fires when the selected Lightroom image changes. The constructor
 * stores type and display properties, createLabelPane hands off to buildControls for a
 * single-label form row, and execute does nothing. runAction decides a match from the type of the
 * incoming Config alone, and reads no stored value.
 */
package app.lightroom.events;

import app.core.controls.FormRow;
import app.core.config.Config;
import app.core.actions.Action2;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.frames.Messages;
import app.plugins.lightroom.data.LightroomImageChangedData;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class LightroomImageChangedEvent extends Action2 {

	/**
	 * Static, so it is shared by every instance; the static block below fills it once with 0, 1
	 * and 3.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}	
	
	
	public LightroomImageChangedEvent() {
		
		setProperty("kActionType", "LIGHTROOM_ACTIVE_IMAGE_CHANGED");
		setProperty("kName", Messages.getMessage("Lightroom.event.when_current_selected_image_changes"));
		setProperty("kMN", Messages.getMessage("Lightroom.event.when_current_selected_image_changes"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);		
	}

	
	@Override
	public String getNameText(int version) {

		// Fixed English text that ignores version, whereas kName in the constructor uses a
		// localized message.
		return "When Lightroom Image changes";
	}

	@Override
	public String getType() {

		return "LIGHTROOM_ACTIVE_IMAGE_CHANGED";
	}


	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		return buildControls(w, marginTop, marginBottom, r, extra);
	}	
	

	public HBox buildControls(int w, int marginTop, int marginBottom, int r, int extra) {
		
		FormRow form = new FormRow(this);
		form.addLabelWithFlag(5, Messages.getMessage("LightroomImageChangedEvent.label_for_event"), true);
		
		return form;
	}

	@Override
	public void execute(StringMap bundle) {
		// do nothing
	}
	
	
	@Override
	public int runAction(Config data, Page page, int width, int height, StringMap bundle, ClientConnection client) {

		// Returns 1 for any LightroomImageChangedData payload and 2 for every other Config,
		// including null, since instanceof is false for null.
		if(data instanceof LightroomImageChangedData) {
			return 1;
		}
		else {
			return 2;
		}
	}	
}
