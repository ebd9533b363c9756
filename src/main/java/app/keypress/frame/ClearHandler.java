/*
 * Empties the frame's selected keys and puts the selected-keys row back to showing only its
 * placeholder label.
 */
package app.keypress.frame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ClearHandler implements EventHandler<ActionEvent> {
    final KeyPressActionFrame owner;

    ClearHandler(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    public void clearSelection(ActionEvent e) {
        owner.selectedActions.clear();
        owner.buttonBox.getChildren().clear();
        // The placeholder has to be re-added here because refreshSelectedKeys never adds it.
        owner.buttonBox.getChildren().add(owner.placeholderLabel);
    }

    @Override
    public void handle(ActionEvent event) {
        clearSelection(event);
    }
}
