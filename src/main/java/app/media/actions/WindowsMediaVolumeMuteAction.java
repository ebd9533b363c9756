package app.media.actions;

import app.WindowsFuncJNI;
import app.core.actions.Action2;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Mute" through the native library.
 */
public class WindowsMediaVolumeMuteAction extends Action2 {

	public WindowsMediaVolumeMuteAction() {
		setProperty("kActionType", "SPOTIFY_VOLUME_MUTE");
		setProperty("kName", "Media Volume Mute");
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeMute();
	}
}
