package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Next Track" through the native library.
 */
public class WindowsMediaNextTrackAction extends Action2 {

	public WindowsMediaNextTrackAction() {
		setProperty("kActionType", "SPOTIFY_NEXTSONG");
		setProperty("kName", "Media Next Track");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaNextTrack();
	}
}
