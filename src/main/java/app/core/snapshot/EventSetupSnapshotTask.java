/*
 * Snapshots the flow editor's actions box over a #2a2a2a fill for the Event setup section.
 * runButtonSnapshot queues it only for editors not of type FOR_FLOWS.
 */
package app.core.snapshot;

import app.frames.FlowEditorStage;

import javafx.concurrent.Task;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.transform.Transform;

class EventSetupSnapshotTask extends Task<WritableImage> {
    private final FlowEditorStage frame;
    final SnapshotDialog owner;

    EventSetupSnapshotTask(SnapshotDialog owner, FlowEditorStage frame) {
        this.owner = owner;
        this.frame = frame;
    }

    ;

    protected WritableImage capture() {
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.web("#2a2a2a"));
        // The 4x scale gives an image four times the box size in each direction, so a 200 by 50
        // box yields 800 by 200. Passing null to snapshot lets it allocate the image.
        sp.setTransform(Transform.scale(4, 4));
        return frame.getActionsBox().snapshot(sp, null);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
