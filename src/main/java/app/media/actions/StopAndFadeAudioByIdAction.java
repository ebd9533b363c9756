package app.media.actions;

import app.core.actions.Action2;
import app.core.audio.AudioPlayer;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.Pane;

/**
 * Fades out and stops the audio whose id is held in "kI", over "kT" milliseconds along the curve
 * whose id is held in "kC".
 */
public class StopAndFadeAudioByIdAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public StopAndFadeAudioByIdAction() {
		setProperty("kActionType", "STOP_AND_FADEOUT_AUDIO_ADVANCED_BY_ID_ACTION");
		setProperty("kName", "Stop and fade out Audio by ID");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_stop_and_fade_audio_by_id"));
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "media_stop_and_fade_audio_by_id");
		setProperty("orderNr", 5);
		setValue("kI", "");
		setValue("kT", "2000");
		setValue("kC", 1);
	}

	@Override
	public void execute(StringMap f) {

		String uId = (String)getValue2("kI");
		// A blank id would match every playing audio.
		if(uId==null || uId.isBlank()) {
			Logger.getInstance().logError("Media Playback","Cannot fade out playing audio by id if the id given is empty, skipping action");
			return;
		}

		long timeMillis = 2000;
		try {
			timeMillis = Long.parseLong(StateManager.resolvePlaceholders((String)getValue2("kT"), f).trim());
		} catch (Exception e) {
			Logger.getInstance().logWarn("Media Playback", "Fade out time cannot be translated to a number, using 2000ms instead.");
		}

		AudioPlayer.getInstance().fadeOut(uId, timeMillis, (Integer)getValue2("kC"));
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("StopAudioByUserIdAction.prefix_id"));
		owner.addTextInput(2, (String)getValue2("kI"), o->{
			putValue("kI", (String)o);
		});
		owner.addLabel(2, Messages.getMessage("StopAndFadeAudioByUserIdAction.prefix_fade_time"));
		owner.addTextInput(2, (String)getValue2("kT"), o->{
			putValue("kT", (String)o);
		});
		owner.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((Integer)getValue2("kC"), AudioPlayer.curves),
				AudioPlayer.curves, o -> putValue("kC", ((ChoiceItem)o).getId()));
		return owner;
	}
}
