/*
 * Creates and shows the snapshot dialog for the save flow. It passes the chosen file on to a new
 * save listener, shows a wait cursor and places the dialog next to the mouse pointer.
 */
package app.core.button.edit;

import app.core.snapshot.SnapshotDialog;
import app.core.snapshot.SnapshotMode;
import app.util.MouseUtils;

import java.io.File;

class TouchButtonEditPaneSaveSnapshotOpener implements Runnable {
    final TouchButtonEditPaneSaveSnapshotHandler handler;
    private final File file;

    TouchButtonEditPaneSaveSnapshotOpener(TouchButtonEditPaneSaveSnapshotHandler handler, File file) {
        this.handler = handler;
        this.file = file;
    }

    @Override
    public void run() {
        SnapshotDialog snapshotDialog = new SnapshotDialog(handler.owner.stage, new TouchButtonEditPaneSaveSnapshotListener(this, file), SnapshotMode.SNAPSHOT_FOR_BUTTON);
        MouseUtils.showWaitCursor(snapshotDialog);
        // Puts the dialog 250 px left of and 16 px below the pointer.
        snapshotDialog.setX(MouseUtils.getMouseX() - 250.0D);
        snapshotDialog.setY(MouseUtils.getMouseY() + 16.0D);
        snapshotDialog.show();
    }
}
