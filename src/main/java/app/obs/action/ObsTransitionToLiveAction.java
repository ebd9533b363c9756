/*
 * Tells OBS, through ObsManager, to transition to program. The action has no settings of its own,
 * so toJson records only its type tag and the enabled flag, and loadJson restores only the flag.
 * Its title, name and colours come from method overrides, and its form shows a fixed label.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.LabelRow;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.obs2.ObsManager;

import java.awt.Color;
import java.util.HashSet;

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class ObsTransitionToLiveAction extends Action2 {
	public final static HashSet<Integer>IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsTransitionToLiveAction() {
		super();
		setProperty("kColorIndex", 9);
		setProperty("link_ref", "obs-transition-to-live");
	}

	@Override
	public void execute(StringMap entryData) {
		ObsManager.getInstance().transitionToProgram();
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// Only the type tag and the enabled flag are stored, because there is nothing else to
		// save.
		obj.put("KEY_TYPE", "OBS_TRANSITION_TO_PROGRAM_ACTION");
		obj.put("kIEn", isEnabled());

		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject obj = new JSONObject(json);
		// Any other keys in the JSON are ignored.
		if (obj.has("kIEn")) setEnabled(obj.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		// This yields "[OBS] " followed by the localized transition text.
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "OBS";
	}

	@Override
	public String getName2() {
		return Messages.getMessage("OBSActions.transition_to_live");
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(9);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(9);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// A new row is built on each call and is not cached in owner. It holds one LabelRow: the
		// category in bold, then the action text.
		FormRow p = new FormRow(this);

		LabelRow label = new LabelRow();
		label.addBoldText(Messages.getMessage("ActionCat.obs"));
		label.addText(Messages.getMessage("OBSActions.transition_to_live"));
		p.getChildren().add(label.getNode());

		return p;
	}
	
}
