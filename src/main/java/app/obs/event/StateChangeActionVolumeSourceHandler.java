/*
 * Maps the entry selected in the state dropdown to a state id for the action.
 */
package app.obs.event;

import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateChangeActionVolumeSourceHandler implements EventHandler<ActionEvent> {
	
	final StateChangeAction action;
	
	StateChangeActionVolumeSourceHandler(StateChangeAction action) {
		this.action = action;
	}
	
	@Override
	public void handle(final ActionEvent e) {
		final String volumeSource = action.stateCombo.getValue();
		// A null selection leaves the state id unchanged.
		if (volumeSource != null) {
			// The two main-volume entries are matched against localized labels, ignoring case, and
			// mapped to fixed ids.
			if (volumeSource.equalsIgnoreCase(Messages.getMessage("AudioStates.Main_audio_output_volume"))) {
				action.setStateId("MainAudioOutVolume");
				return;
			}
			if (volumeSource.equalsIgnoreCase(Messages.getMessage("AudioStates.Main_audio_input_volume"))) {
				action.setStateId("MainAudioInVolume");
				return;
			}
			// Other entries get the prefix for the selected audio type. The id is set only if the
			// result contains one of the two source markers; otherwise it stays as it was.
			final String name = action.getAudioPrefix(action.audioTypeCombo.getValue()) + volumeSource;
			if (name.contains("(Windows Audio Source IN) - ") || name.contains("(Windows Audio Source OUT) - ")) {
				action.setStateId(name);
			}
		}
	}
}
