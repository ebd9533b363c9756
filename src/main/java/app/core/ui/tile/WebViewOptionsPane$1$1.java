package app.core.ui.tile;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

/**
 * Opens the clipboard snapshot dialog once the scene is ready.
 */
class WebViewOptionsPane$1$1 implements Runnable {
    final WebViewOptionsPane$1 handler;

    WebViewOptionsPane$1$1(WebViewOptionsPane$1 handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        SnapshotDialog snapshotDialog = new SnapshotDialog(handler.owner.stage, new WebViewOptionsPane$1$1$1(this), SnapshotMode.SNAPSHOT_FOR_BUTTON);
        MouseUtils.showWaitCursor(snapshotDialog);
        // Places the dialog 250 px left of and 16 px below the pointer.
        snapshotDialog.setX(MouseUtils.getMouseX() - 250.0D);
        snapshotDialog.setY(MouseUtils.getMouseY() + 16.0D);
        snapshotDialog.show();
    }
}
