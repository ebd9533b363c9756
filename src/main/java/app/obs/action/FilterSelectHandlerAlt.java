/*
 * Handles a choice in buildRow's filter dropdown by storing the selected name as the filter and
 * then refreshing the link; a null value leaves the stored filter unchanged.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FilterSelectHandlerAlt implements EventHandler<ActionEvent> {

    final SceneFilterVisibilityAction owner;

    FilterSelectHandlerAlt(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {

        if (owner.filterCombo.getValue() != null) {
            owner.setFilter(owner.filterCombo.getValue());
        }
        // Refreshes the link text, as the other filter handler does.
        owner.updateLink(owner.link);
    }
}
