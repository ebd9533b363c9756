package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Mute" through the native library.
 */
public class WindowsMediaVolumeMuteAction extends WindowsMediaKeyAction {

	public WindowsMediaVolumeMuteAction() {
		super("SPOTIFY_VOLUME_MUTE", "Media Volume Mute");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeMute();
	}
}
