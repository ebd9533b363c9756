/*
 * Captures every item of the button editor's third list with snapshotAll(true) on the FX thread.
 * This gives runSliderSnapshot its Connectors image, which is added only when that list has items.
 */
package app.core.snapshot;

import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class ConnectorsSnapshotTask extends Task<WritableImage> {
    final SnapshotDialog owner;
    private final ButtonEditorFrame node;

    ConnectorsSnapshotTask(SnapshotDialog owner, ButtonEditorFrame node) {
        this.owner = owner;
        this.node = node;
    }

    ;

    protected WritableImage capture() {
        return node.getThirdList().snapshotAll(true);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
