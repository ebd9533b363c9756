package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Up" through the native library.
 */
public class WindowsMediaVolumeUpAction extends Action2 {

	public WindowsMediaVolumeUpAction() {
		setProperty("kActionType", "SPOTIFY_VOLUME_UP");
		setProperty("kName", "Media Volume Up");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeUp();
	}
}
