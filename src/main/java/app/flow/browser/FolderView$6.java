package app.flow.browser;

import app.core.flow.FlowNode;
import app.customstate.ui.MoveFolderListener;

/**
 * Moves the flows chosen in a folder dialog. A null node means every selected item is moved.
 */
class FolderView$6
implements MoveFolderListener {
    final FolderView this$0;
    private final FlowNode val$node;

    FolderView$6(FolderView folderView, FlowNode flowNode) {
        this.this$0 = folderView;
        this.val$node = flowNode;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onMove(String targetPath) {
        // without a single node, all selected items are moved
        if (this.val$node == null) {
            for (FlowNode flowNode : this.this$0.selectedItems) {
                // A leading slash appears when currentPath is empty, e.g. "" + "/" + "A" gives
                // "/A", so it is stripped to "A" before comparing with targetPath.
                String fullPath = String.valueOf(this.this$0.currentPath) + "/" + flowNode.getName();
                if (fullPath.startsWith("/")) {
                    fullPath = fullPath.substring(1);
                }
                // Items whose path already equals the target, ignoring case, are skipped.
                // A folder is not moved into one of its own subfolders either.
                if (fullPath.equalsIgnoreCase(targetPath) || (flowNode.isFolder() && targetPath.toLowerCase().startsWith(fullPath.toLowerCase() + "/"))) continue;
                FlowManager.getInstance().moveFlow(flowNode, this.this$0.currentPath, targetPath);
            }
            this.this$0.clearSelection();
        } else {
            String fullPath = String.valueOf(this.this$0.currentPath) + "/" + this.val$node.getName();
            if (fullPath.startsWith("/")) {
                fullPath = fullPath.substring(1);
            }
            if (!fullPath.equalsIgnoreCase(targetPath) && !(this.val$node.isFolder() && targetPath.toLowerCase().startsWith(fullPath.toLowerCase() + "/"))) {
                FlowManager.getInstance().moveFlow(this.val$node, this.this$0.currentPath, targetPath);
            }
        }
        // The table is refreshed after both single and bulk moves.
        this.this$0.refreshTable();
    }
}
