/*
 * Captures every item of the button editor's secondary list with snapshotAll(true) on the FX
 * thread. runNodeSnapshot adds this image under On Event only when that list is non-empty.
 */
package app.core.snapshot;

import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class EventSnapshotTask extends Task<WritableImage> {
    final SnapshotDialog owner;
    private final ButtonEditorFrame node;

    EventSnapshotTask(SnapshotDialog owner, ButtonEditorFrame node) {
        this.owner = owner;
        this.node = node;
    }

    ;

    protected WritableImage capture() {
        return node.getSecondaryList().snapshotAll(true);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
