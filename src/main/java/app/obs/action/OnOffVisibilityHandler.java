/*
 * Turns the On/Off combo choice into the owner's visible flag: "On" gives true and any other value
 * gives false. A null value leaves the flag unchanged.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class OnOffVisibilityHandler implements EventHandler<ActionEvent> {
	final ObsSourceFilterAction owner;

	OnOffVisibilityHandler(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void handle(ActionEvent event) {
		if (owner.visibilityCombo.getValue() != null) {
			owner.setVisible(owner.visibilityCombo.getValue().equals("On")?true:false);
		}
	}
}
