package app.media.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class HoldDeviceChangedHandler implements EventHandler<ActionEvent> {
	final IncVolumeWindowsAudioSourceAction owner;

	HoldDeviceChangedHandler(IncVolumeWindowsAudioSourceAction owner) {
		this.owner = owner;
	}

	/**
	 * Reads the device combo and updates the source name and id only; the source type is not
	 * changed.
	 */
	public void onDeviceChanged(ActionEvent e) {
		owner.setSourceName(owner.deviceCombo.getValue());
		owner.setSourceId(owner.findDeviceId(owner.sourceName));
		owner.updateLink(owner.link);
	}

	@Override
	public void handle(ActionEvent e) {
		onDeviceChanged(e);
	}
}
