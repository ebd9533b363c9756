/*
 * Stores the choice in buildRow's visibility dropdown as the owner's target state. Only the exact
 * text On counts as visible, and a null value changes nothing.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class VisibilityChangeHandler implements EventHandler<ActionEvent> {

    final SceneFilterVisibilityAction owner;

    VisibilityChangeHandler(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {

        if (owner.visibilityCombo.getValue() != null) {
            owner.setVisible(owner.visibilityCombo.getValue().equals("On"));
        }
    }
}
