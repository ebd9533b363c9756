package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Previous Track" through the native library.
 */
public class WindowsMediaPreviousTrackAction extends WindowsMediaKeyAction {

	public WindowsMediaPreviousTrackAction() {
		super("SPOTIFY_PREVIOUSSONG", "Media Previous Track");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaPreviousTrack();
	}
}
