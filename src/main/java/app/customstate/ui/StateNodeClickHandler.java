/*
 * On a single click on a row's text, sets the dialog's selectedPath to the selected archive
 * folder's name preceded by each ancestor's name, separated by "/". The root item has no value and
 * adds nothing; selecting it gives the empty path, meaning the top level. The move button passes
 * the result to the listener.
 */
package app.customstate.ui;

import app.state.StateNode;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

class StateNodeClickHandler implements EventHandler<MouseEvent> {
    final MoveFolderDialog dialog;
    private final TreeView view;

    StateNodeClickHandler(MoveFolderDialog dialog, TreeView view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void handle(MouseEvent event) {
        // Only the first click in a sequence is processed; later clicks of a double click are
        // skipped.
        if (event.getClickCount() == 1) { // 1 hit
            Node clickedNode = event.getPickResult().getIntersectedNode();
            // Accepts a hit on a Text node or on a cell with non-blank text; clicks on the icon or
            // on empty rows, whose text is "", change nothing.
            boolean clickedOnLabelText = clickedNode instanceof Text || clickedNode instanceof TreeCell && ((TreeCell)clickedNode).getText()!=null && ((TreeCell)clickedNode).getText().trim().length() > 0;
            if (clickedOnLabelText) {
                TreeItem treeItem =
                        (TreeItem) view.getSelectionModel().getSelectedItem();
                if (treeItem != null) {
                    if (treeItem!=null && treeItem.getValue()!=null) {
                        System.err.println("CLicked on: " + ((StateNode)treeItem.getValue()).getName());
                        dialog.selectedPath = ((StateNode)treeItem.getValue()).getName();

                        // Builds the path upward. For example, "Q" under "P" becomes "Q" and then
                        // "P/Q"; the root above "P" is skipped since its value is null, and the
                        // loop stops at the root's null parent.
                        TreeItem p = treeItem.getParent();

                        while (p !=null) {
                            StateNode parent = ((StateNode)p.getValue());

                            if (parent!=null) {
                                System.err.println("p: " + parent.getName());
                                dialog.selectedPath = parent.getName() + "/" + dialog.selectedPath;

                            }
                            p = p.getParent();

                        }
                    } else {
                        // The selected item has no value only when it is the root, so the target
                        // is the top level, sent as "".
                        System.out.println("Clicked on: ROOT");

                        dialog.selectedPath = "";
                    }
                }
            }
        }
    }
}
