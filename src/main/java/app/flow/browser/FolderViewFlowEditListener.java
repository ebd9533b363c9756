/*
 * Applies a result callback to one Flow by replacing its item list and name, saving through
 * FlowManager and refreshing the owning FolderView's table; a cancel changes nothing.
 */
package app.flow.browser;

import app.core.actions.Action;
import app.core.actions.Action2;
import app.frames.ResultListener;

import java.util.ArrayList;

class FolderViewFlowEditListener
implements ResultListener {
    final FolderView owner;
    private final Flow flow;

    FolderViewFlowEditListener(FolderView folderView, Flow flow) {
        this.owner = folderView;
        this.flow = flow;
    }

    @Override
    public void onResult(int id, String name, Action2 action, ArrayList<Action2> flowItems, ArrayList<Action2> otherActions, Action settings, long value, int option) {
        this.flow.setFlowItems(flowItems);
        // An id of -1 marks a flow that has no id yet, so only then is the callback's id taken; an
        // existing id is kept.
        if (this.flow.getId() == -1) {
            this.flow.setId(id);
        }
        this.flow.setName(name);
        FlowManager.getInstance().save();
        this.owner.refreshTable();
    }

    @Override
    public void onCancel() {
    }
}
