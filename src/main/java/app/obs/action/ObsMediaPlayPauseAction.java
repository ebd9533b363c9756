/*
 * Defines an action that plays or pauses the media of one named OBS source. "kS" holds the source
 * name and "kA" holds 0 for play or 1 for pause. execute looks the source up by that name through
 * ObsManager and passes "kA" unchanged to playPauseMedia. The editor row is built once and then
 * cached in owner. It holds a combo box that maps the localized play and pause labels to 0 and 1,
 * and a list editor filled with the OBS source names.
 */
package app.obs.action;

import app.obs2.ObsManager;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ObsMediaPlayPauseAction extends Action2 {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsMediaPlayPauseAction() {
		super();
		setProperty("kActionType", "OBS_MEDIA_PLAY_PAUSE_ACTION");
		setProperty("kName", Messages.getMessage("ObsAction.title_media_play_pause"));
		setProperty("kMN", Messages.getMessage("ObsAction.title_media_play_pause"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("orderNr", 40);
		setProperty("link_ref", "obs-media-source-play-pause");

		setValue("kS", "");
		setValue("kA", 0);
	}

	@Override
	public void execute(StringMap properties) {
		String source = (String) getValue2("kS");
		int playPauseConfig = (int) getValue2("kA");

		// The stored name is used as-is, with no placeholder resolution against the properties.
		ObsManager.getInstance().findSourceOrScene(source).playPauseMedia(playPauseConfig);
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// Later calls return the cached row, so the source list it shows is the one read on the
		// first build.
		if (owner != null) {
			return owner;
		}

		ArrayList<String> playPauseList = new ArrayList<>();
		playPauseList.add(Messages.getMessage("General_play"));
		playPauseList.add(Messages.getMessage("General_pause"));

		owner = new FormRow(this);

		int playPauseConfig = (int) getValue2("kA");
		// Any stored value other than 0 preselects the pause label.
		owner.addComboBox(1, String.class, playPauseConfig == 0 ? Messages.getMessage("General_play") : Messages.getMessage("General_pause"), playPauseList, (newValue) -> {
			// The choice is matched case-insensitively against the play label. Play stores 0 and
			// any other choice stores 1.
			putValue("kA", ((String)newValue).equalsIgnoreCase(Messages.getMessage("General_play")) ? 0 : 1);
		});

		owner.addLabel(2, Messages.getMessage("ObsAction.label_media_play_pause"));
		owner.addListEditor(3, (String) getValue2("kS"), ObsManager.getInstance().getSourceNames(), (newValue) -> {
			putValue("kS", (String) newValue);
		});

		return owner;
	}
}
