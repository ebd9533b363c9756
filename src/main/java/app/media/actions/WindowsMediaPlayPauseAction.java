package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Play/Pause" through the native library.
 */
public class WindowsMediaPlayPauseAction extends WindowsMediaKeyAction {

	public WindowsMediaPlayPauseAction() {
		super("SPOTIFY_PLAYPAUSE", "Media Play/Pause");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaPlayPause();
	}
}
