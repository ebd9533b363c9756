/*
 * Receives the outcome of the snapshot dialog that the dialog task opens. On success the image is
 * placed on the system clipboard. On failure an error naming the ref code is shown. In both cases
 * the editor's actions are updated on the JavaFX thread.
 */
package app.frames;

import app.core.dialogs.Dialogs;
import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotListener;
import app.util.MouseUtils;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

class FlowEditorStageSnapshotClipboardListener implements SnapshotListener {
	final FlowEditorStageSnapshotDialogTask task;

	FlowEditorStageSnapshotClipboardListener(FlowEditorStageSnapshotDialogTask task) {
		this.task = task;
	}

	@Override
	public void onSnapshotFailed(SnapshotDialog dialog, int ref) {
		Platform.runLater(() -> {
            this.task.handler.editor.updateActions();
            Dialogs.showError("Could not create SnapShot. Ref = " + ref);
        });

		// The cursor is reset at once on the calling thread, which undoes the wait cursor the
		// dialog task set.
		MouseUtils.resetCursor(dialog);
	}

	@Override
	public void onSnapshotDone(SnapshotDialog dialog, WritableImage img) {
		Platform.runLater(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putImage(img);
            Clipboard.getSystemClipboard().setContent(content);
            this.task.handler.editor.updateActions();
        });

		MouseUtils.resetCursor(dialog);
	}
}
