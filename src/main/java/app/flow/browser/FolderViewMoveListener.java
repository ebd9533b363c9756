/*
 * Moves flow nodes to a target path chosen through a MoveFolderListener callback. The node moved
 * is either the one given at construction or, when that is null, each node in the owning
 * FolderView's selection. Each node's path is built from the view's current path, and the move is
 * skipped when it would land on the node itself or inside it. The table is refreshed after every
 * move callback.
 */
package app.flow.browser;

import app.core.flow.FlowNode;
import app.customstate.ui.MoveFolderListener;

class FolderViewMoveListener
implements MoveFolderListener {
    final FolderView owner;
    private final FlowNode node;

    FolderViewMoveListener(FolderView folderView, FlowNode flowNode) {
        this.owner = folderView;
        this.node = flowNode;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onMove(String targetPath) {
        // without a single node, all selected items are moved
        if (this.node == null) {
            for (FlowNode flowNode : this.owner.selectedItems) {
                // Example: a current path of "" with a node named Report gives "/Report", trimmed
                // to "Report"; a current path of "a" gives "a/Report".
                String fullPath = String.valueOf(this.owner.currentPath) + "/" + flowNode.getName();
                if (fullPath.startsWith("/")) {
                    fullPath = fullPath.substring(1);
                }
                // Items whose path already equals the target, ignoring case, are skipped.
                // A folder is not moved into one of its own subfolders either.
                if (MoveFolderListener.isOwnPathOrInside(fullPath, targetPath, flowNode.isFolder())) continue;
                FlowManager.getInstance().moveFlow(flowNode, this.owner.currentPath, targetPath);
            }
            // The selection is cleared only in the multi-item case; a single-node move leaves it
            // as it was.
            this.owner.clearSelection();
        } else {
            String fullPath = String.valueOf(this.owner.currentPath) + "/" + this.node.getName();
            if (fullPath.startsWith("/")) {
                fullPath = fullPath.substring(1);
            }
            if (!MoveFolderListener.isOwnPathOrInside(fullPath, targetPath, this.node.isFolder())) {
                FlowManager.getInstance().moveFlow(this.node, this.owner.currentPath, targetPath);
            }
        }
        this.owner.refreshTable();
    }
}
