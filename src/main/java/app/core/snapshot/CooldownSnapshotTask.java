/*
 * Captures the flow editor's cooldown list with snapshotAll(true) on the FX thread.
 * runButtonSnapshot runs it only for editors not of type FOR_FLOWS, and adds the image only when
 * the list has items.
 */
package app.core.snapshot;

import app.frames.FlowEditorStage;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class CooldownSnapshotTask extends Task<WritableImage> {
    private final FlowEditorStage frame;
    final SnapshotDialog owner;

    CooldownSnapshotTask(SnapshotDialog owner, FlowEditorStage frame) {
        this.owner = owner;
        this.frame = frame;
    }

    ;

    protected WritableImage capture() {
        return frame.getCooldownList().snapshotAll(true);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
