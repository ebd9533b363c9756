/*
 * Turns the equality dropdown's selection into the action's not-equal flag; only "is not",
 * compared without regard to case, sets the flag to true.
 */
package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeActionValueEqualityHandler implements EventHandler<ActionEvent> {

    final StateChangeAction action;

    StateChangeActionValueEqualityHandler(final StateChangeAction action) {
        this.action = action;
    }

    @Override
    public void handle(final ActionEvent e) {
        action.setNotEqual(action.equalityCombo.getValue().equalsIgnoreCase("is not"));
    }
}
