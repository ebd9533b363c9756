/*
 * Collapses every item below the picker tree's root when the collapse button fires, using the
 * picker's recursive walk.
 */
package app.customstate.ui;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CollapseHandler implements EventHandler<ActionEvent> {

    final ValuePicker owner;

    CollapseHandler(ValuePicker owner) {
        this.owner = owner;
    }

    public void onCollapseClick(ActionEvent e) {
        owner.setExpandedRecursive(owner.treeView.getRoot(), false);
    }

    @Override
    public void handle(ActionEvent ae) {
        onCollapseClick(ae);
    }

}
