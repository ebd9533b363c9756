package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Saves the chosen filter name; also copies the link field into the visibility state.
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
        // This overwrites the state chosen in the visibility combo with the link field.
        owner.setVisible(owner.link);
    }
}
