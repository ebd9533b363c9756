package app.core.audio;

/**
 * A Windows audio device (output or input) as the Windows services report it: its id and name.
 */
public class AudioSource {

	private String id;
	private String name;

	public AudioSource(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
