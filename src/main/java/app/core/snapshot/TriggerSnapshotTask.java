/*
 * Captures the flow editor's main list with snapshotAll(true) on the FX thread. runButtonSnapshot
 * always takes this image, and adds it under On Trigger only when the list has items.
 */
package app.core.snapshot;

import app.frames.FlowEditorStage;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class TriggerSnapshotTask extends Task<WritableImage> {
    private final FlowEditorStage frame;
    final SnapshotDialog owner;

    TriggerSnapshotTask(SnapshotDialog owner, FlowEditorStage frame) {
        this.owner = owner;
        this.frame = frame;
    }

    protected WritableImage capture() {
        return frame.getMainList().snapshotAll(true);
    }

    ;

    @Override
    protected WritableImage call() {
        return capture();
    }
}
