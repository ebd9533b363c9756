package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Stop" through the native library.
 */
public class WindowsMediaStopAction extends WindowsMediaKeyAction {

	public WindowsMediaStopAction() {
		super("SPOTIFY_STOP", "Media Stop");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaStop();
	}
}
