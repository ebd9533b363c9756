/*
 * Snapshots the button's hold value action alone through the primary list, with index -1 and no
 * neighbours or layout. runNodeSnapshot adds it under the Visuals Change header only when that
 * action exists.
 */
package app.core.snapshot;

import app.core.model4.ButtonConfig;
import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class HoldVisualsTask extends Task<WritableImage> {
    private final ButtonConfig hold;
    private final ButtonEditorFrame node;
    final SnapshotDialog owner;

    HoldVisualsTask(SnapshotDialog owner, ButtonEditorFrame node, ButtonConfig hold) {
        this.owner = owner;
        this.node = node;
        this.hold = hold;
    }

    ;

    protected WritableImage capture() {
        return node.getPrimaryList().snapshotAction(hold.getHoldValueAction(), -1, null, null, null);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
