package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Down" through the native library.
 */
public class WindowsMediaVolumeDownAction extends WindowsMediaKeyAction {

	public WindowsMediaVolumeDownAction() {
		super("SPOTIFY_VOLUME_DOWN", "Media Volume Down");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeDown();
	}
}
