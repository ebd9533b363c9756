package app.obs.events;

/**
 * A screenshot of an OBS source or scene, Base64 image data without the data-URL prefix.
 */
public class ObsSourceOutputImageEvent {

	private String sourceName;
	private String image;

	public ObsSourceOutputImageEvent(String sourceName, String image) {
		this.sourceName = sourceName;
		this.image = image;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getImage() {
		return image;
	}
}
