/*
 * Snapshots the button editor's content node over a #4b4b4b fill on the FX thread. Node.snapshot
 * returns a WritableImage, which runNodeSnapshot relies on when it casts this Image result.
 */
package app.core.snapshot;

import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

class PreviewSnapshotTask extends Task<Image> {
    final SnapshotDialog owner;
    private final ButtonEditorFrame node;

    PreviewSnapshotTask(SnapshotDialog owner, ButtonEditorFrame node) {
        this.owner = owner;
        this.node = node;
    }

    ;

    protected Image capture() {
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#4b4b4b"));
        return node.getContentNode().snapshot(sp, null);
    }

    @Override
    protected Image call() {
        return capture();
    }
}
