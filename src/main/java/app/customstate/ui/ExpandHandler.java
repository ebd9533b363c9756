/*
 * Expands every item below the picker tree's root when the expand button fires, through the
 * picker's recursive walk.
 */
package app.customstate.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ExpandHandler implements EventHandler<ActionEvent> {

    final ValuePicker owner;

    ExpandHandler(ValuePicker owner) {
        this.owner = owner;
    }

    public void onExpandClick(ActionEvent e) {
        owner.setExpandedRecursive(owner.treeView.getRoot(), true);
    }

    @Override
    public void handle(ActionEvent ae) {
        onExpandClick(ae);
    }
}
