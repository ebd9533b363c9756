package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeAction$8 implements EventHandler<ActionEvent> {

    final StateChangeAction action;

    StateChangeAction$8(final StateChangeAction action) {
        this.action = action;
    }

    /**
     * Copies the item dropdown's current value into the action unchanged, including null.
     */
    @Override
    public void handle(final ActionEvent e) {
        action.setStateName(action.stateCombo.getValue());
    }
}
