package app.core.model4;

/**
 * A keyboard layout offered by the key press editors: its locale code, label and flag image.
 */
public class KeyboardLayout {

	private int id;
	private String label;
	private String imageName;

	public KeyboardLayout(int id, String label, String imageName) {
		this.id = id;
		this.label = label;
		this.imageName = imageName;
	}

	public int getId() {
		return id;
	}

	public int getCode() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public String getName() {
		return label;
	}

	public String getImageName() {
		return imageName;
	}

	public String getFlagFile() {
		return imageName;
	}

	@Override
	public String toString() {
		return label;
	}
}
