package app.core.model4;

import org.json.JSONObject;

/**
 * An installed app or game found by the app scanner. It keeps the JSON entry of its source
 * (Start menu "Name"/"AppID", Epic "InstallLocation"/ids, GOG "GogAppName"/"GogAppId") and sorts
 * by its name.
 */
public class InstalledGame implements Comparable<InstalledGame> {

	public static final InstalledGame EMPTY = new InstalledGame(new JSONObject());

	private JSONObject data;

	private InstalledGame(JSONObject data) {
		this.data = data;
	}

	/**
	 * Reads an entry from its JSON text; blank text gives EMPTY.
	 */
	public static InstalledGame parse(String json) {
		if (json == null || json.isBlank()) {
			return EMPTY;
		}
		return new InstalledGame(new JSONObject(json));
	}

	public String toJson() {
		return data.toString();
	}

	private String getName() {
		if (!data.optString("Name").isEmpty()) {
			return data.optString("Name");
		}
		if (!data.optString("GogAppName").isEmpty()) {
			return data.optString("GogAppName");
		}
		return data.optString("InstallLocation");
	}

	@Override
	public int compareTo(InstalledGame other) {
		return getName().compareToIgnoreCase(other.getName());
	}

	@Override
	public String toString() {
		return getName();
	}
}
