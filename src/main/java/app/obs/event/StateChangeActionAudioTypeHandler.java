/*
 * Handles each action event by having the owning StateChangeAction refresh its audio sources; the
 * event itself is not read.
 */
package app.obs.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeActionAudioTypeHandler implements EventHandler<ActionEvent> {
	
	final StateChangeAction action;
	
	StateChangeActionAudioTypeHandler(StateChangeAction action) {
		this.action = action;
	}
	
	@Override
	public void handle(final ActionEvent e) {
		action.refreshAudioSources();
	}
}
