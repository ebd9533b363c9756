/*
 * Copies the value combo's current selection into the owner's state whenever the combo fires an
 * action.
 */
package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ValueChangeHandler implements EventHandler<ActionEvent> {

	final OnStateChangeEvent owner;

	ValueChangeHandler(OnStateChangeEvent owner) {
		this.owner = owner;
	}

	@Override
	public void handle(ActionEvent event) {
		onValueChanged(event);
	}

	public void onValueChanged(ActionEvent actionEvent) {
		// A null selection is ignored, so state keeps its previous value instead of becoming null.
		if (this.owner.valueCombo.getValue() != null) {
			this.owner.setState(this.owner.valueCombo.getValue());
		}
	}
}
