/*
 * Snapshots the action at position index of a flow through the flow editor's main list. It passes
 * the action's neighbours and the flow's precomputed block layout so the action is drawn in
 * context. An index outside the flow's items makes get() throw, and the dialog then reports code
 * 999.
 */
package app.core.snapshot;

import app.core.actions.Action2;
import app.flow.browser.Flow;
import app.frames.FlowEditorStage;

import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class FlowActionSnapshotTask extends Task<WritableImage> {
    private final Flow flow;
    private final int index;
    private final FlowEditorStage frame;
    final SnapshotDialog owner;
    private final ArrayList flowList;

    FlowActionSnapshotTask(SnapshotDialog owner, Flow flow, int index, FlowEditorStage frame, ArrayList flowList) {
        this.owner = owner;
        this.flow = flow;
        this.index = index;
        this.frame = frame;
        this.flowList = flowList;
    }

    ;

    protected WritableImage capture() {
        Action2 prev = null;
        Action2 next = null;
        Action2 act = (Action2) flow.getFlowItems().get(index);

        // Neighbours are null at the ends. With three items, index 0 has no prev, and index 2 has
        // no next because 2 < 2 fails. A one-item flow gets neither.
        if (index > 0)
            prev = (Action2) flow.getFlowItems().get(index - 1);

        if (index < (flow.getFlowItems().size() - 1))
            next = (Action2) flow.getFlowItems().get(index + 1);

        return frame.getMainList().snapshotAction(act, index, prev, next, flowList);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
