package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeAction$21 implements EventHandler<ActionEvent> {
	
	final StateChangeAction action;
	
	StateChangeAction$21(StateChangeAction action) {
		this.action = action;
	}
	
	@Override
	public void handle(final ActionEvent e) {
		// A null selection is skipped, so clearing the dropdown neither changes the item nor runs
		// the action.
		if (action.valueCombo.getValue() != null) {
			action.setItem(action.getItemFor(action.valueCombo.getValue()));
			action.execute(action.link);
		}
	}
}
