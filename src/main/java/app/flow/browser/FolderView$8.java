package app.flow.browser;

import app.core.actions.Action;
import app.core.actions.Action2;
import app.frames.ResultListener;

import java.util.ArrayList;

class FolderView$8
implements ResultListener {
    final FolderView this$0;
    private final Flow val$flow;

    FolderView$8(FolderView folderView, Flow flow) {
        this.this$0 = folderView;
        this.val$flow = flow;
    }

    @Override
    public void onResult(int id, String name, Action2 action, ArrayList<Action2> flowItems, ArrayList<Action2> otherActions, Action settings, long value, int option) {
        // An id of -1 marks a flow with no id yet. Only such a flow takes the id from the result,
        // and existing ids are kept.
        this.val$flow.setFlowItems(flowItems);
        if (this.val$flow.getId() == -1) {
            this.val$flow.setId(id);
        }
        this.val$flow.setName(name);
        // The flow is saved before the table is refreshed, so the refreshed table reads the
        // updated flow.
        FlowManager.getInstance().save();
        this.this$0.refreshTable();
    }

    @Override
    public void onCancel() {
    }
}
