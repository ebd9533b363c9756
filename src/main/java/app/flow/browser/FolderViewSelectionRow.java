/*
 * Table row for a FolderView that tints rows whose node is in the owner's selectedItems with
 * translucent white, and clears the style for unselected or empty rows.
 */
package app.flow.browser;

import app.core.flow.FlowNode;

import javafx.scene.control.TableRow;

class FolderViewSelectionRow
extends TableRow<FlowNode> {
    final FolderView owner;

    FolderViewSelectionRow(FolderView folderView) {
        this.owner = folderView;
    }

    protected void styleItem(FlowNode flowNode, boolean empty) {
        // The TableRow base updateItem runs first so the row keeps its standard item and empty
        // state before the style is set.
        super.updateItem(flowNode, empty);
        if (flowNode != null) {
            if (this.owner.selectedItems.contains(flowNode)) {
                this.setStyle("-fx-background-color: #ffffff44;");
            } else {
                this.setStyle("");
            }
        } else {
            this.setStyle("");
        }
    }

    @Override
    protected void updateItem(FlowNode flowNode, boolean empty) {
        this.styleItem(flowNode, empty);
    }
}
