package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Down" through the native library.
 */
public class WindowsMediaVolumeDownAction extends Action2 {

	public WindowsMediaVolumeDownAction() {
		setProperty("kActionType", "SPOTIFY_VOLUME_DOWN");
		setProperty("kName", "Media Volume Down");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeDown();
	}
}
