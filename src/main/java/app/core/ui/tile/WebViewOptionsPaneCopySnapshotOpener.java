/*
 * Creates and shows the snapshot dialog for the web view copy flow, using the button snapshot
 * mode, a listener tied to this opener, a wait cursor and a position next to the pointer.
 */
package app.core.ui.tile;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

class WebViewOptionsPaneCopySnapshotOpener implements Runnable {
    final WebViewOptionsPaneCopySnapshotHandler handler;

    WebViewOptionsPaneCopySnapshotOpener(WebViewOptionsPaneCopySnapshotHandler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        SnapshotDialog snapshotDialog = new SnapshotDialog(handler.owner.stage, new WebViewOptionsPaneCopySnapshotListener(this), SnapshotMode.SNAPSHOT_FOR_BUTTON);
        MouseUtils.showWaitCursor(snapshotDialog);
        // Puts the dialog 250 px left of and 16 px below the pointer, so (800, 400) gives (550,
        // 416).
        snapshotDialog.setX(MouseUtils.getMouseX() - 250.0D);
        snapshotDialog.setY(MouseUtils.getMouseY() + 16.0D);
        snapshotDialog.show();
    }
}
