package app.media.actions;

import app.core.actions.Action2;

/**
 * A Windows media key action: the saved type key and name are set here; each subclass sends its
 * own key through the native library.
 */
public abstract class WindowsMediaKeyAction extends Action2 {

	protected WindowsMediaKeyAction(String type, String name) {
		setProperty("kActionType", type);
		setProperty("kName", name);
		setProperty("kCI", 4);
		setProperty("kColorIndex", 11);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
	}
}
