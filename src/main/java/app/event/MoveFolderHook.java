package app.event;

import app.customstate.ui.MoveFolderListener;

/**
 * Move dialog callback that hands the chosen folder path to onOk; a cancel does nothing.
 */
abstract class MoveFolderHook implements MoveFolderListener {

	public abstract void onOk(String path);

	@Override
	public void onMove(String parentPath) {
		onOk(parentPath);
	}

	@Override
	public void onCancel() {
	}
}
