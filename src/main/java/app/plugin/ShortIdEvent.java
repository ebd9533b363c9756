package app.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Outgoing message carrying type and pluginId, any extra top-level keys added through putEntry,
 * and a values array.
 */
public class ShortIdEvent {

	private String pluginId;
	private String type;

	private HashMap<String, String> values = new HashMap<>();

	private ArrayList<ValueEntry> valueList;

	public ShortIdEvent(String pluginId, String type) {
		this.pluginId = pluginId;
		this.type = type;
	}

	public void putEntry(String key, String value) {
		values.put(key, value);
	}

	public void addValues(ArrayList<ValueEntry> valueList) {
		this.valueList = valueList;
	}

	public String getMessage() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("pluginId", pluginId);

		// Extra keys are written after type and pluginId, so a key named "type" or "pluginId"
		// overwrites them.
		for (Map.Entry<String, String> entry : values.entrySet()) {
			json.put(entry.getKey(), entry.getValue());
		}

		JSONArray array = new JSONArray();
		// The "values" key is always present; a null or empty list yields an empty array.
		if (valueList != null && !valueList.isEmpty()) {
			for (ValueEntry ve : valueList) {
				JSONObject obj = new JSONObject();
				obj.put("id", ve.getId());
				// Each value is written in its String form.
				obj.put("value", Objects.toString(ve.getValue(), null));

				array.put(obj);
			}
		}
		json.put("values", array);

		return json;
	}

	public String getPluginId() {
		return pluginId;
	}

}
