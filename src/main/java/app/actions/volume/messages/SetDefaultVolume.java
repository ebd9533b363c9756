package app.actions.volume.messages;

/**
 * Asks the Windows services to set the volume of the default output (device type 0) or input
 * (device type 1) device.
 */
public class SetDefaultVolume {

	private final int deviceType;
	private final int volume;

	public SetDefaultVolume(int deviceType, int volume) {
		this.deviceType = deviceType;
		this.volume = volume;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getVolume() {
		return volume;
	}
}
