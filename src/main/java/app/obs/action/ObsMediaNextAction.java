/*
 * Advances one OBS media source to its next item. The source name lives in the inherited value map
 * under "kS": the constructor sets fixed properties and an empty name, the form row's list editor
 * writes the chosen name, and execute reads it to find the source through ObsManager.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsMediaNextAction extends Action2 {
	public final static HashSet<Integer>IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public ObsMediaNextAction() {
		super();
		setProperty("kActionType", "OBS_MEDIA_NEXT_ACTION");
		setProperty("kName", Messages.getMessage("ObsAction.title_media_next"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_media_next"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("orderNr", 43);
		setProperty("link_ref", "obs-media-source-next");
		
		setValue("kS", "");
	}
	
	@Override
	public void execute(StringMap entryData) {
		// Looks the source up by the stored name each time, so a change made in the form takes
		// effect on the next run.
		ObsManager.getInstance().findSourceOrScene((String) getValue2("kS")).nextMedia();
	}
	
	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// The form row is built once and cached in owner, so the list of source names is read only
		// on that first build.
		if (owner != null) return owner;
		
		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("ObsAction.prefix_media_next"));
		owner.addListEditor(3, (String) getValue2("kS"), ObsManager.getInstance().getSourceNames(), newValue -> {putValue("kS", newValue);});
		
		return owner;
	}
}
