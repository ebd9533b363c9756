/*
 * Snapshots the button's hold action on its own through the primary list. It uses index -1 and
 * null neighbours and layout, because the action is not part of a flow.
 */
package app.core.snapshot;

import app.core.model4.ButtonConfig;
import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class HoldActionTask extends Task<WritableImage> {
    private final ButtonConfig hold;
    private final ButtonEditorFrame node;
    final SnapshotDialog owner;

    HoldActionTask(SnapshotDialog owner, ButtonConfig hold, ButtonEditorFrame node) {
        this.owner = owner;
        this.hold = hold;
        this.node = node;
    }

    ;

    protected WritableImage capture() {
        // When createExtraPane returns null, a label pane is built first, so the action has
        // content to draw before the snapshot.
        if (hold.getHoldAction().createExtraPane() == null)
            hold.getHoldAction().createLabelPane(10, 2, 2, 10, 10);

        return node.getPrimaryList().snapshotAction(hold.getHoldAction(), -1, null, null, null);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
