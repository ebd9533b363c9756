/*
 * Receives the outcome of a snapshot dialog opened to save a button snapshot. It either writes the
 * image as a PNG to the file chosen earlier or reports the failure. Both callbacks queue their
 * work with Platform.runLater and call the owner's onReady there, reaching it through the opener
 * and its handler.
 */
package app.core.button.edit;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotListener;
import app.core.dialogs.Dialogs;
import app.util.MouseUtils;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

class TouchButtonEditPaneSaveSnapshotListener implements SnapshotListener {
    final TouchButtonEditPaneSaveSnapshotOpener task;
    private final File file;

    TouchButtonEditPaneSaveSnapshotListener(TouchButtonEditPaneSaveSnapshotOpener task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onSnapshotFailed(final SnapshotDialog snapshotDialog, final int ref) {
        Platform.runLater(new Runnable() {
            public void run() {
                task.handler.owner.onReady();
                Dialogs.showError("Could not create SnapShot. Ref = " + ref);
            }
        });
        // The cursor reset runs at once on the calling thread, so it can happen before the queued
        // task has run.
        MouseUtils.resetCursor(snapshotDialog);
    }

    @Override
    public void onSnapshotDone(final SnapshotDialog snapshotDialog, final WritableImage writableImage) {
        // Copied to a final local for use inside the anonymous Runnable.
        final File f = this.file;
        Platform.runLater(new Runnable() {
            public void run() {
                // A failed write is printed and shown to the user. onReady still runs afterwards, so the pane never
                // stays busy.
                try {
                    // SwingFXUtils converts the JavaFX image to a BufferedImage, which ImageIO
                    // encodes in PNG format into the chosen file.
                    ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "png", f);
                } catch (IOException e) {
                    e.printStackTrace();
                    Dialogs.showError("Could not save SnapShot: " + e.getMessage());
                }
                task.handler.owner.onReady();
            }
        });
        MouseUtils.resetCursor(snapshotDialog);
    }
}
