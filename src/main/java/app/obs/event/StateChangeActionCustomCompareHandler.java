package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeActionCustomCompareHandler implements EventHandler<ActionEvent> {

    final StateChangeAction action;

    StateChangeActionCustomCompareHandler(final StateChangeAction action) {
        this.action = action;
    }

    @Override
    public void handle(final ActionEvent e) {
        // A null selection is skipped, so clearing the dropdown neither changes the option nor the
        // link.
        if (action.compareCombo.getValue() != null) {
            action.setCompareOption(action.compareOptionFor(action.compareCombo.getValue()));
            action.updateLink(action.link);
        }
    }
}
