/*
 * Receives the outcome of a snapshot dialog opened from the web view options pane, and either
 * reports the failure or puts the image on the system clipboard. Both callbacks queue their UI
 * work with Platform.runLater and call the owner's onReady there, which they reach through the
 * opener and its handler.
 */
package app.core.ui.tile;

import app.core.dialogs.Dialogs;
import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotListener;
import app.util.MouseUtils;

import javafx.application.Platform;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;

class WebViewOptionsPaneCopySnapshotListener implements SnapshotListener {
    final WebViewOptionsPaneCopySnapshotOpener task;

    WebViewOptionsPaneCopySnapshotListener(WebViewOptionsPaneCopySnapshotOpener task) {
        this.task = task;
    }

    @Override
    public void onSnapshotFailed(final SnapshotDialog snapshotDialog, final int ref) {
        Platform.runLater(new Runnable() {
            public void run() {
                task.handler.owner.onReady();
                Dialogs.showError("Could not create SnapShot. Ref = " + ref);
            }
        });
        // The cursor reset runs at once on the calling thread, not inside the queued task, so it
        // can happen before the queued work.
        MouseUtils.resetCursor(snapshotDialog);
    }

    @Override
    public void onSnapshotDone(final SnapshotDialog snapshotDialog, final WritableImage writableImage) {
        Platform.runLater(new Runnable() {
            public void run() {
                // A new ClipboardContent holding only the image replaces whatever the system
                // clipboard held.
                ClipboardContent content = new ClipboardContent();
                content.putImage(writableImage);
                Clipboard.getSystemClipboard().setContent(content);
                task.handler.owner.onReady();
            }
        });
        MouseUtils.resetCursor(snapshotDialog);
    }
}
