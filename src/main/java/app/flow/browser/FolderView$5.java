package app.flow.browser;

import app.core.flow.FlowNode;

import javafx.scene.control.TableRow;

class FolderView$5
extends TableRow<FlowNode> {
    final FolderView this$0;

    FolderView$5(FolderView folderView) {
        this.this$0 = folderView;
    }

    /**
     * Calls super.updateItem so the row keeps its item and empty state, then highlights it only
     * when its node is in the selection.
     */
    protected void styleItem(FlowNode flowNode, boolean empty) {
        super.updateItem(flowNode, empty);
        if (flowNode != null) {
            if (this.this$0.selectedItems.contains(flowNode)) {
                this.setStyle("-fx-background-color: #ffffff44;");
            } else {
                this.setStyle("");
            }
        } else {
            // Rows are reused, so empty rows must clear any highlight left from an earlier item.
            this.setStyle("");
        }
    }

    @Override
    protected void updateItem(FlowNode flowNode, boolean empty) {
        this.styleItem(flowNode, empty);
    }
}
