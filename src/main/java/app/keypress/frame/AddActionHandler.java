/*
 * Appends one fixed key entry to the owning frame's selected list when its button fires. It then
 * has the frame redraw the selected-keys row.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class AddActionHandler implements EventHandler<ActionEvent> {
    final KeyPressActionFrame owner;
    private final KeyEntry action;

    AddActionHandler(KeyPressActionFrame owner, KeyEntry action) {
        this.owner = owner;
        this.action = action;
    }

    public void addAction(ActionEvent e) {
        // Duplicates are kept, so pressing the same key button twice adds and shows the key twice.
        owner.selectedActions.add(action);
        owner.refreshSelectedKeys();
    }

    @Override
    public void handle(ActionEvent event) {
        addAction(event);
    }
}
