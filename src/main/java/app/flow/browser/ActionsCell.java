package app.flow.browser;

import app.core.actions.Action2;
import app.core.flow.FlowNode;

import javafx.scene.control.TableCell;

/**
 * "Actions in Flow" column of the flows table: the titles of the flow's actions, in order; empty
 * for folders.
 */
class ActionsCell extends TableCell<FlowNode, String> {
    final FolderView view;

    ActionsCell(FolderView view) {
        this.view = view;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        setText(null);
        setGraphic(null);
        FlowNode node = (empty || getTableRow() == null) ? null : getTableRow().getItem();
        if (node != null && !node.isFolder()) {
            StringBuilder text = new StringBuilder();
            for (Action2 action : node.getFlowObject().getFlowItems()) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(action.getTitle());
            }
            setText(text.toString());
        }
    }
}
