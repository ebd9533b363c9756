package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeAction$17 implements EventHandler<ActionEvent> {
	
	final StateChangeAction action;
	
	StateChangeAction$17(StateChangeAction action) {
		this.action = action;
	}
	
	/**
	 * Changing this dropdown rebuilds the dependent item list.
	 */
	@Override
	public void handle(final ActionEvent e) {
		action.refreshAudioSources();
	}
}
