/*
 * Defines an action that calls previousMedia on one OBS source, found by the name stored in "kS".
 * The editor is a single cached FormRow with a label and a list editor of source names, and the
 * list editor writes the chosen name back into "kS".
 */
package app.obs.action;

import app.obs2.ObsManager;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsMediaPreviousAction extends Action2 {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsMediaPreviousAction() {
		super();
		setProperty("kActionType", "OBS_MEDIA_PREVIOUS_ACTION");
		setProperty("kName", Messages.getMessage("ObsAction.title_media_previous"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_media_previous"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("orderNr", 44);
		setProperty("link_ref", "obs-media-source-prev");

		setValue("kS", "");
	}

	@Override
	public void execute(StringMap properties) {
		String source = (String) getValue2("kS");

		// The name is passed to findSourceOrScene exactly as stored, without placeholder
		// resolution.
		ObsManager.getInstance().findSourceOrScene(source).previousMedia();
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// The row is built once. Later calls reuse it, including the source names read at that
		// first build.
		if (owner != null) {
			return owner;
		}

		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("ObsAction.prefix_media_previous"));
		owner.addListEditor(3, (String) getValue2("kS"), ObsManager.getInstance().getSourceNames(), (newValue) -> {
			putValue("kS", (String) newValue);
		});

		return owner;
	}
}
