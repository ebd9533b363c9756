/*
 * On a single click in the picker's tree, sends the selected leaf StateNode to the picker's
 * listener and closes the picker, while a click on a folder only clears the selection.
 */
package app.customstate.ui;

import app.state.StateNode;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

class ClickHandler implements EventHandler<MouseEvent> {
    
    final ValuePicker owner;
    
    ClickHandler(ValuePicker owner) {
        this.owner = owner;
    }
    
    public void onClick(MouseEvent e) {
        if (e.getClickCount() == 1) {
            Node node = e.getPickResult().getIntersectedNode();
            // Only clicks on row text or on a cell with non-blank text count, so clicks on empty
            // space below the rows are ignored; the item comes from the selection model, not from
            // the hit node.
            if (node instanceof Text || (node instanceof TreeCell && ((TreeCell) node).getText() != null && !((TreeCell) node).getText().trim().isEmpty())) {
                TreeItem currentItem = (TreeItem) owner.treeView.getSelectionModel().getSelectedItem();
                if (currentItem != null) {
                    if (!((StateNode) currentItem.getValue()).isFolder()) {
                        if (owner.listener != null) {
                            owner.listener.onSelected((StateNode) currentItem.getValue());
                        }
                        owner.close();
                    }
                    owner.treeView.getSelectionModel().clearSelection();
                }
            }
        }
    }     
    
    @Override
    public void handle(MouseEvent me) {
        onClick(me);
     }   
}
