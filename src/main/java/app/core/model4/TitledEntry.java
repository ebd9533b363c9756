/*
 * Parses text shaped like "description | id" or "description | id | tag" into an entry, dropping
 * everything from the first opening parenthesis on. toString shows the title, then the subtitle.
 */
package app.core.model4;

public class TitledEntry {

	private String subtitle;
	private String title;
	private String tag;

	public TitledEntry(String subtitle, String title, String tag) {
		this.subtitle = subtitle;
		this.title = title;
		this.tag = tag;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return this.title;
	}
	
	public String getTag() {
		return this.tag;
	}

	@Override
	public String toString() {
		return title + " | " + subtitle;
	}
	
	public static TitledEntry parse(String string) {
		String paramsOnly = "";
		String paramDescription = "";
		String parameterId = "";
		String tag = "";
		
		int indexOfBracket = string.indexOf("(");
		if (indexOfBracket != -1) {
			// cut off the part starting at the bracket
			paramsOnly = string.substring(0, indexOfBracket).trim();
		} else {
			// no parameters to parse
			paramsOnly = string;
		}

		// Example: "Volume | vol | audio (0-100)" gives title Volume, subtitle vol and tag audio;
		// one part, or more than three, gives null.
		String[] rawParameters = paramsOnly.split("\\|");
		if (rawParameters.length == 2) {
			paramDescription = rawParameters[0].trim();
			parameterId = rawParameters[1].trim();
		} else if (rawParameters.length == 3) {
			paramDescription = rawParameters[0].trim();
			parameterId = rawParameters[1].trim();
			tag = rawParameters[2].trim();
		} else {
			return null;
		}
		// The id becomes the subtitle and the description becomes the title.
		return new TitledEntry(parameterId, paramDescription, tag);
	}

	
}
