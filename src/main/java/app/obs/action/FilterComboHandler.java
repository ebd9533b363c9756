/*
 * Stores the filter picked in createExtraPane's filter combo on the owner, then passes the owner's
 * link to updateLink.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FilterComboHandler implements EventHandler<ActionEvent> {
	final ObsSourceFilterAction owner;

	FilterComboHandler(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void handle(ActionEvent event) {
		// A null value keeps the previous filterName, while updateLink is still called either way.
		if (owner.filterCombo.getValue() != null) {
			owner.setFilter(owner.filterCombo.getValue());
		}
		owner.updateLink(owner.link);
	}
}
