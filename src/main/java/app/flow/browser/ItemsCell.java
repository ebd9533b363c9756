package app.flow.browser;

import app.core.flow.FlowNode;

import javafx.scene.control.TableCell;

/**
 * Items column of the flows table: the number of actions in a flow; empty for folders.
 */
class ItemsCell extends TableCell<FlowNode, String> {
    final FolderView view;

    ItemsCell(FolderView view) {
        this.view = view;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(null);
        FlowNode node = (empty || getTableRow() == null) ? null : getTableRow().getItem();
        if (node != null && !node.isFolder()) {
            setText("" + node.getFlowObject().getFlowItems().size());
        }
    }
}
