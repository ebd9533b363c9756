/*
 * Reacts to a pick in the device combo by storing the chosen name, resolving its id from the
 * loaded device list, and then calling updateLink with the owner's link.
 */
package app.media.actions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class DeviceChangedHandler implements EventHandler<ActionEvent> {
	final IncVolumeWindowsAudioSourceAction owner;

	DeviceChangedHandler(IncVolumeWindowsAudioSourceAction owner) {
		this.owner = owner;
	}

	/**
	 * The name must be set first because findDeviceId reads owner.sourceName; a name with no match
	 * yields an empty id.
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
