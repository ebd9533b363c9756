package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Next Track" through the native library.
 */
public class WindowsMediaNextTrackAction extends WindowsMediaKeyAction {

	public WindowsMediaNextTrackAction() {
		super("SPOTIFY_NEXTSONG", "Media Next Track");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaNextTrack();
	}
}
