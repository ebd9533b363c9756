package app.media.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SourceTypeChangedHandler implements EventHandler<ActionEvent> {
	final IncVolumeWindowsAudioSourceAction owner;

	SourceTypeChangedHandler(IncVolumeWindowsAudioSourceAction owner) {
		this.owner = owner;
	}

	/**
	 * Stores the picked source type and reloads the devices of that type.
	 */
	@Override
	public void handle(ActionEvent e) {
		owner.setSourceType(owner.parseSourceType(owner.typeCombo.getValue()));
		owner.reloadDevices();
	}
}
