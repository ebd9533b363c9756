package app.core.model4;

/**
 * One line of the credits and info list: a name, its value or link text, and an optional url.
 */
public class CreditEntry {

	private String name;
	private String value;
	private String url = "";

	public CreditEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public CreditEntry(String name, String value, String url) {
		this(name, value);
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getLinkText() {
		return value;
	}

	public String getUrl() {
		return url;
	}
}
