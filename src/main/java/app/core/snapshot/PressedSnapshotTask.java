/*
 * Captures every item of the button editor's primary list with snapshotAll(true) on the FX thread.
 * runNodeSnapshot shows this image under On Pressed only when that list has items.
 */
package app.core.snapshot;

import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class PressedSnapshotTask extends Task<WritableImage> {
    final SnapshotDialog owner;
    private final ButtonEditorFrame node;

    PressedSnapshotTask(SnapshotDialog owner, ButtonEditorFrame node) {
        this.owner = owner;
        this.node = node;
    }

    ;

    protected WritableImage capture() {
        return node.getPrimaryList().snapshotAll(true);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
