package app.core.ui.tile;

import app.core.dialogs.Dialogs;
import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotListener;
import app.util.MouseUtils;

import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;

/**
 * Listener that writes a snapshot to the chosen file as a PNG. onReady runs on success, on
 * failure, and after a failed write.
 */
class WebViewOptionsPaneSaveSnapshotListener implements SnapshotListener {
    final WebViewOptionsPaneSaveSnapshotOpener task;
    private final File file;

    WebViewOptionsPaneSaveSnapshotListener(WebViewOptionsPaneSaveSnapshotOpener task, File file) {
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
        MouseUtils.resetCursor(snapshotDialog);
    }

    @Override
    public void onSnapshotDone(final SnapshotDialog snapshotDialog, final WritableImage writableImage) {
        final File f = this.file;
        Platform.runLater(new Runnable() {
            public void run() {
                // An IOException is printed and shown in an error dialog. The pane still returns to ready.
                try {
                    ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "png", f);
                } catch (IOException e) {
                    e.printStackTrace();
                    Dialogs.showError("Could not save SnapShot: " + e.getMessage());
                }
                task.handler.owner.onReady();
            }
        });
        // The cursor is reset immediately rather than after the write.
        MouseUtils.resetCursor(snapshotDialog);
    }
}
