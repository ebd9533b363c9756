/*
 * When the mode box fires, parses its label into a code and stores it on the owning action.
 */
package app.resource.tree.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StreamingModeHandler implements EventHandler<ActionEvent> {
	final StartStreamingAction owner;

	StreamingModeHandler(StartStreamingAction owner) {
		this.owner = owner;
	}

	@Override
	public void handle(ActionEvent e) {
		// Null from a cleared box parses to 2.
		String v = owner.modeComboBox.getValue();
		owner.setAction(owner.parseAction(v));
	}
}
