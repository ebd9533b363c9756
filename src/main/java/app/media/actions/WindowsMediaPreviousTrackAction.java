package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Previous Track" through the native library.
 */
public class WindowsMediaPreviousTrackAction extends Action2 {

	public WindowsMediaPreviousTrackAction() {
		setProperty("kActionType", "SPOTIFY_PREVIOUSSONG");
		setProperty("kName", "Media Previous Track");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaPreviousTrack();
	}
}
