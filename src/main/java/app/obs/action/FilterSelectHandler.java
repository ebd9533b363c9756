package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Saves the chosen filter name and refreshes the link text.
 */
class FilterSelectHandler implements EventHandler<ActionEvent> {

    final SceneFilterVisibilityAction owner;

    FilterSelectHandler(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {

        if (owner.filterCombo.getValue() != null) {
            owner.setFilter(owner.filterCombo.getValue());
        }
        // Refreshes the link text with the new choice.
        owner.updateLink(owner.link);
    }
}
