/*
 * Receives the outcome of a slider snapshot dialog. On success the image is copied to the system
 * clipboard; on failure an error showing the reference code is displayed. In both cases the editor
 * is told it is ready and the dialog's cursor is reset.
 */
package app.core.slider.editor;

import app.core.snapshot.SnapshotDialog;
import app.util.MouseUtils;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

class SnapshotClipboardListener implements app.core.snapshot.SnapshotListener {

	final SnapshotStarter starter;
	
	SnapshotClipboardListener(SnapshotStarter starter) {
		this.starter = starter;
	}
	
	@Override
	public void onSnapshotFailed(SnapshotDialog snapshotDialog, int ref) {
		// The dialog and editor calls run later on the JavaFX application thread, so the cursor
		// reset below can happen before them.
		Platform.runLater(()->{
			starter.handler.controller.onReady();
			app.core.dialogs.Dialogs.showError("Could not create SnapShot. Ref = "+ref);	
		});
		MouseUtils.resetCursor(snapshotDialog);
	}

	@Override
	public void onSnapshotDone(SnapshotDialog snapshotDialog, WritableImage bitmap) {
		// The clipboard is set before onReady, so the image is already there when the editor
		// becomes ready.
		Platform.runLater(()->{
			ClipboardContent content = new ClipboardContent();
			content.putImage(bitmap);
	        Clipboard.getSystemClipboard().setContent(content);
			starter.handler.controller.onReady();
			
		});
		MouseUtils.resetCursor(snapshotDialog);		
	}
}
