package app.obs.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Action that sets the duration of the current OBS scene transition, in milliseconds, from the
 * stored "kD" text (placeholders allowed).
 */
public class ObsTransitionDurationAction extends Action2 {

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsTransitionDurationAction() {
		super();
		setProperty("kActionType", "OBS_SET_CURRENT_TRANSITION_DURATION_ACTION");
		setProperty("kName", Messages.getMessage("ObsAction.title_set_transition_duration"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_set_transition_duration"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "obs-set-transition-duration");

		setValue("kD", "300");
	}

	@Override
	public void execute(StringMap entryData) {
		String text = StateManager.resolvePlaceholders((String) getValue2("kD"), entryData);
		try {
			ObsManager.getInstance().setTransitionDuration(Integer.parseInt(text.trim()));
		} catch (NumberFormatException e) {
			Logger.getInstance().logError("OBS", "Could not set the transition duration. Not a whole number of milliseconds: " + text);
		}
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		if (owner != null) return owner;

		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("ObsAction.label_transition_duration_prefix"));
		owner.addTextField(2, (String) getValue2("kD"), newValue -> putValue("kD", (String) newValue));
		owner.addLabel(3, Messages.getMessage("ObsAction.label_transition_duration_postfix"));

		return owner;
	}
}
