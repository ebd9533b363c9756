/*
 * Snapshots the slider editor's content node over a #4b4b4b fill on the FX thread. The result is a
 * WritableImage, which runSliderSnapshot depends on when it casts it.
 */
package app.core.snapshot;

import app.frames.ButtonEditorFrame;

import javafx.concurrent.Task;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;

class SliderPreviewTask extends Task<Image> {
    final SnapshotDialog owner;
    private final ButtonEditorFrame node;

    SliderPreviewTask(SnapshotDialog owner, ButtonEditorFrame node) {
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
