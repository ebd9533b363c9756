package app.media.actions;

import app.WindowsFuncJNI;
import app.core.model4.StringMap;

/**
 * Sends the Windows media key "Media Volume Up" through the native library.
 */
public class WindowsMediaVolumeUpAction extends WindowsMediaKeyAction {

	public WindowsMediaVolumeUpAction() {
		super("SPOTIFY_VOLUME_UP", "Media Volume Up");
	}

	@Override
	public void execute(StringMap variables) {
		new WindowsFuncJNI().doMediaVolumeUp();
	}
}
