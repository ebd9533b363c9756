package app.media.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class TypeChangedHandler implements EventHandler<ActionEvent> {
	final IncVolumeWindowsAudioSourceAction owner;

	TypeChangedHandler(IncVolumeWindowsAudioSourceAction owner) {
		this.owner = owner;
	}

	/**
	 * Despite its name, this reads the device combo and updates the source name and id only; the
	 * source type is not changed.
	 */
	public void onTypeChanged(ActionEvent e) {
		owner.setSourceName(owner.deviceCombo.getValue());
		owner.setSourceId(owner.findDeviceId(owner.sourceName));
		owner.updateLink(owner.link);
	}

	@Override
	public void handle(ActionEvent e) {
		onTypeChanged(e);
	}
}
