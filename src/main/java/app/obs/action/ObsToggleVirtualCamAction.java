/*
 * Starts, stops or toggles the OBS virtual camera according to an integer mode stored under "kA":
 * 0 starts it, 1 stops it and 2 toggles it. The form row's combo box writes the chosen item's id
 * into "kA", and execute reads it on each run to pick the ObsManager call.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.frames.Messages;
import app.obs2.ObsManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsToggleVirtualCamAction extends Action2 {
	public final static HashSet<Integer>IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public ObsToggleVirtualCamAction() {
		super();
		setProperty("kActionType", "OBS_TOGGLE_VIRTUAL_CAM_ACTION");
		setProperty("kName", Messages.getMessage("ObsAction.title_set_virtual_cam"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_set_virtual_cam"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "obs-toggle-virtual-cam");
		
		// The default mode is 0, so a new action starts the virtual camera.
		setValue("kA", 0);
	}
	
	@Override
	public void execute(StringMap entryData) {
		// The stored value is cast straight to int. Any value other than 0, 1 or 2 only writes an
		// error to the log, and the camera is left as it is.
		int state = (int) getValue2("kA");
		switch (state) {
		case 0 -> ObsManager.getInstance().startVirtualCam();
		case 1 -> ObsManager.getInstance().stopVirtualCam();
		case 2 -> ObsManager.getInstance().toggleVirtualCam();
		default -> Logger.getInstance().logError("OBS", "Could not handle the virtual cam state. Unexpected value received: " + state);
		}
	}
	
	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		if (owner != null) return owner;
		
		ArrayList<ChoiceItem>allStates = new ArrayList<ChoiceItem>();
		allStates.add(new ChoiceItem(0, Messages.getMessage("General_start")));
		allStates.add(new ChoiceItem(1, Messages.getMessage("General_stop")));
		allStates.add(new ChoiceItem(2, Messages.getMessage("General_toggle")));
		
		owner = new FormRow(this);
		// The initial selection is a fresh ChoiceItem built by optionFor from the stored mode;
		// choosing another item stores that item's id as the new mode.
		owner.addComboBox(1, ChoiceItem.class, optionFor((int) getValue2("kA")), allStates, newValue -> {putValue("kA", ((ChoiceItem)newValue).getId());});
		owner.addLabel(3, Messages.getMessage("ObsAction.label_virtual_cam_state_postfix"));
		
		return owner;
	}
	
	/**
	 * Maps a stored mode to its display item. Every value other than 0 and 1 maps to the toggle
	 * item.
	 */
	private ChoiceItem optionFor(int state) {
		return switch (state){
			case 0 -> new ChoiceItem(0, Messages.getMessage("General_start"));
			case 1 -> new ChoiceItem(1, Messages.getMessage("General_stop"));
			default -> new ChoiceItem(2, Messages.getMessage("General_toggle"));
		};
	}
}
