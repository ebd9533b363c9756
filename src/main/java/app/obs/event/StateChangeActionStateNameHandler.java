/*
 * Writes the state dropdown's current selection into the action's state name each time the
 * dropdown fires an action event.
 */
package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeActionStateNameHandler implements EventHandler<ActionEvent> {

    final StateChangeAction action;

    StateChangeActionStateNameHandler(final StateChangeAction action) {
        this.action = action;
    }

    @Override
    public void handle(final ActionEvent e) {
        action.setStateName(action.stateCombo.getValue());
    }
}
