package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Play/Pause" through the native library.
 */
public class WindowsMediaPlayPauseAction extends Action2 {

	public WindowsMediaPlayPauseAction() {
		setProperty("kActionType", "SPOTIFY_PLAYPAUSE");
		setProperty("kName", "Media Play/Pause");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaPlayPause();
	}
}
