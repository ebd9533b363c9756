/*
 * Opens a snapshot dialog for the editor with a clipboard listener and shows a wait cursor, which
 * the listener resets when the snapshot finishes or fails.
 */
package app.frames;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

class FlowEditorStageSnapshotDialogTask implements Runnable {
	final FlowEditorStageSnapshotToClipboardHandler handler;
	private final SnapshotMode mode;

	FlowEditorStageSnapshotDialogTask(FlowEditorStageSnapshotToClipboardHandler handler, SnapshotMode snapshotMode) {
		this.handler = handler;
		this.mode = snapshotMode;
	}

	@Override
	public void run() {
		SnapshotDialog dialog = new SnapshotDialog(this.handler.editor, new FlowEditorStageSnapshotClipboardListener(this), mode);

		MouseUtils.showWaitCursor(dialog);
		// The dialog is placed 250 px left of and 16 px below the pointer; a pointer at (800, 400)
		// puts the dialog at (550, 416).
		dialog.setX(MouseUtils.getMouseX() - 250D);
		dialog.setY(MouseUtils.getMouseY() + 16D);
		dialog.show();
	}
}
