package app.core.audio;

/**
 * Asks the Windows services to set the volume (0 to 100) of an audio source; device type 0 is an
 * output, 1 an input.
 */
public class AudioSourceVolumeEvent {

	private String sourceId;
	private int deviceType;
	private int volume;

	public AudioSourceVolumeEvent(String sourceId, int deviceType, int volume) {
		this.sourceId = sourceId;
		this.deviceType = deviceType;
		this.volume = volume;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getVolume() {
		return volume;
	}
}
