/*
 * Handles a new pick in the source combo. It clears the old filter, stores the source, queues a
 * filter refresh and passes the owner's link to updateLink.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SourceComboHandler implements EventHandler<ActionEvent> {
	final ObsSourceFilterAction owner;

	SourceComboHandler(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void handle(ActionEvent event) {
        // Cleared first because a filter name from the previous source does not apply to the new
        // one.
        owner.filterName = "";
		owner.setSource(owner.sourceCombo.getValue());
		owner.refreshFilters();
		owner.updateLink(owner.link);
	}
}
