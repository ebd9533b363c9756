/*
 * Snapshots the action at position index of a flow through the button editor's primary list. It
 * passes the action's neighbours and the shared block layout so the action is drawn in context. An
 * out-of-range index makes get() throw, which the dialog reports as code 999.
 */
package app.core.snapshot;

import app.core.actions.Action2;
import app.flow.browser.Flow;
import app.frames.ButtonEditorFrame;

import java.util.ArrayList;

import javafx.concurrent.Task;
import javafx.scene.image.WritableImage;

class FlowSnapshotTask extends Task<WritableImage> {
    final SnapshotDialog owner;
    private final Flow flow;
    private final int index;
    private final ButtonEditorFrame node;
    private final ArrayList flowList;

    FlowSnapshotTask(SnapshotDialog owner, Flow flow, int index, ButtonEditorFrame node, ArrayList flowList) {
        this.owner = owner;
        this.flow = flow;
        this.index = index;
        this.node = node;
        this.flowList = flowList;
    }

    ;

    protected WritableImage capture() {
        Action2 prev = null;
        Action2 next = null;
        Action2 act = (Action2) flow.getFlowItems().get(index);

        // Ends have null neighbours. For three items, index 0 lacks prev, and index 2 lacks next
        // because 2 < 2 fails. A single-item flow has neither.
        if (index > 0)
            prev = (Action2) flow.getFlowItems().get(index - 1);

        if (index < (flow.getFlowItems().size() - 1))
            next = (Action2) flow.getFlowItems().get(index + 1);

        return node.getPrimaryList().snapshotAction(act, index, prev, next, flowList);
    }

    @Override
    protected WritableImage call() {
        return capture();
    }
}
