/*
 * Refills the owner's device combo with the names in its current device list; reloadDevices queues
 * it through Platform.runLater.
 */
package app.media.actions;

import app.core.audio.AudioSource;

class DevicesRefresher implements Runnable {
	final IncVolumeWindowsAudioSourceAction owner;

	DevicesRefresher(IncVolumeWindowsAudioSourceAction owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Clearing first stops names from the previous input or output list from piling up.
		owner.deviceCombo.getItems().clear();

		for (AudioSource device : owner.devices) {
			owner.deviceCombo.getItems().add(device.getName());
		}
	}
}
