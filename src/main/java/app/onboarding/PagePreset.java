package app.onboarding;

/**
 * Immutable row for the starter page picker; the id is the page type created for it, 0 for none.
 * The icon file is read from /resources/.
 */
public class PagePreset {
	private int id = 0;
	private String name = "";
	private String description = "";
	private String iconFile = "";

	public PagePreset(int id, String name, String description, String iconFile) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.iconFile = iconFile;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIconFile() {
		return iconFile;
	}

	@Override
	public String toString() {
		return name;
	}
}
