/*
 * Creates and shows the snapshot dialog for the web view save flow in button snapshot mode. It
 * hands a WebViewOptionsPaneSaveSnapshotListener built from this opener and the chosen file to the
 * dialog and shows a wait cursor.
 */
package app.core.ui.tile;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

import java.io.File;

class WebViewOptionsPaneSaveSnapshotOpener implements Runnable {
    final WebViewOptionsPaneSaveSnapshotHandler handler;
    private final File file;

    WebViewOptionsPaneSaveSnapshotOpener(WebViewOptionsPaneSaveSnapshotHandler handler, File file) {
        this.handler = handler;
        this.file = file;
    }

    @Override
    public void run() {
        SnapshotDialog snapshotDialog = new SnapshotDialog(handler.owner.stage, new WebViewOptionsPaneSaveSnapshotListener(this, file), SnapshotMode.SNAPSHOT_FOR_BUTTON);
        MouseUtils.showWaitCursor(snapshotDialog);
        // Puts the dialog 250 px left of and 16 px below the mouse pointer.
        snapshotDialog.setX(MouseUtils.getMouseX() - 250.0D);
        snapshotDialog.setY(MouseUtils.getMouseY() + 16.0D);
        snapshotDialog.show();
    }
}
