package app.core.audio.messages;

/**
 * Asks the Windows services to change the volume of an audio source by a step (negative lowers
 * it); device type 0 is an output, 1 an input.
 */
public class AudioSourceIncVolumeEvent {

	private String sourceId;
	private int deviceType;
	private int step;

	public AudioSourceIncVolumeEvent(String sourceId, int deviceType, int step) {
		this.sourceId = sourceId;
		this.deviceType = deviceType;
		this.step = step;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getStep() {
		return step;
	}
}
