/*
 * Builds a slider-mode snapshot dialog whose results go to a SnapshotClipboardListener, shows a
 * wait cursor, and opens the dialog near the mouse pointer.
 */
package app.core.slider.editor;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

class SnapshotStarter implements Runnable  {

	final ShowSnapshotHandler handler;

	SnapshotStarter(ShowSnapshotHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public void run() {
		SnapshotDialog dialog = new SnapshotDialog(handler.controller.stage, new SnapshotClipboardListener(this), SnapshotMode.SNAPSHOT_FOR_SLIDER);
		MouseUtils.showWaitCursor(dialog);
		// Places the dialog's top-left corner 250 px left of the pointer and 16 px below it.
		dialog.setX(MouseUtils.getMouseX() -250);
		dialog.setY(MouseUtils.getMouseY() +16);
		dialog.show();
	}
}
