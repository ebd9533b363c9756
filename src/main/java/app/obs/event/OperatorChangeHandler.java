/*
 * Copies the operator combo's choice into the owner: "is not" sets notEqual to true, and any other
 * value sets it to false.
 */
package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class OperatorChangeHandler implements EventHandler<ActionEvent> {

	final OnStateChangeEvent owner;

	OperatorChangeHandler(OnStateChangeEvent owner) {
		this.owner = owner;
	}

	@Override
	public void handle(ActionEvent event) {
		onOperatorChanged(event);
	}

	public void onOperatorChanged(ActionEvent actionEvent) {
		owner.setNotEqual(owner.operatorCombo.getValue().equals("is not"));
	}
}
