/*
 * Fired when a transition is chosen in the dropdown; copies the dropdown's value into the action,
 * where execute and toJson read it.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Stores the transition chosen in the dropdown.
 */
class TransitionActionHandler implements EventHandler<ActionEvent> {

    final ObsSetTransitionAction action;

    TransitionActionHandler(ObsSetTransitionAction action) {
        this.action = action;
    }

    @Override
    public void handle(ActionEvent event) {
        // A null value keeps the previous name.
        if (action.transitionBox.getValue() != null) {
            action.setTransitionName(action.transitionBox.getValue());
        }
    }
}
