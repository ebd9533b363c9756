package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Stop" through the native library.
 */
public class WindowsMediaStopAction extends Action2 {

	public WindowsMediaStopAction() {
		setProperty("kActionType", "SPOTIFY_STOP");
		setProperty("kName", "Media Stop");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaStop();
	}
}
