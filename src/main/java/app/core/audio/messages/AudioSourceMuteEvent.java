package app.core.audio.messages;

/**
 * Asks the Windows services to mute, unmute or toggle an audio source; device type 0 is an output,
 * 1 an input.
 */
public class AudioSourceMuteEvent {

	private String sourceId;
	private int deviceType;
	private int muteAction;

	public AudioSourceMuteEvent(String sourceId, int deviceType, int muteAction) {
		this.sourceId = sourceId;
		this.deviceType = deviceType;
		this.muteAction = muteAction;
	}

	public String getSourceId() {
		return sourceId;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public int getMuteAction() {
		return muteAction;
	}
}
