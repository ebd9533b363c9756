/*
 * Configures an action that stops one audio by the id stored under kI. The editor pane writes that
 * id as it is typed, and execute hands it to the audio player.
 */
package app.media.actions;

import app.core.actions.Action2;
import app.core.audio.AudioPlayer;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class StopAudioByIdAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public StopAudioByIdAction() {
		setProperty("kActionType", "STOP_AUDIO_ADVANCED_BY_ID_ACTION");
		setProperty("kName", "Stop Audio by ID");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_stop_audio_by_id"));
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "media_stop_audio_by_id");
		setProperty("orderNr", 4);
		// kI starts empty, so a newly created action only logs an error until an id is entered.
		setValue("kI", "");
	}

	@Override
	public String getDefaultName() {
		// For example, with kI set to "intro" the default name reads "Stop Audio by id -> intro".
		return "Stop Audio by id -> "+(String)getValue2("kI");
	}
	@Override
	public void execute(StringMap f) {

		String uId = (String)getValue2("kI");
		// A blank id must be rejected here, because stop(null) stops every playing audio.
		if(uId==null || uId.isBlank()) {
			Logger.getInstance().logError("Media Playback","Cannot stop playing audio by id if the id given is empty, skipping action");
			return;
		}
		
		// Any failure from stop is logged and swallowed, so one bad id never aborts the rest of
		// the run.
		try {
			AudioPlayer.getInstance().stop(uId);
		}catch (Exception e) {
			Logger.getInstance().logError("Media Playback","Cannot play audio file. Volume value is not a correct value, skipping action");
			
		}
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The row is kept in the inherited owner field as well as being returned.
		owner = new FormRow(this);
		owner.addLabel(1, Messages.getMessage("StopAudioByUserIdAction.prefix_id"));
		// Each edit of the text field is written straight into kI, so the next execute uses the
		// text as typed.
		owner.addTextInput(3, (String)getValue2("kI"), o->{
			putValue("kI", (String)o);
		});
		return owner;
	}
}
