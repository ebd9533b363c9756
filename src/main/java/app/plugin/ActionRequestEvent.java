package app.plugin;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.model4.StringMap;
import app.util.StateManager;

/**
 * Request for a value from a plugin. refId is random per instance and sent with the message;
 * getRequestId exposes it so a reply can be matched to this request.
 */
public class ActionRequestEvent {
	private String pluginId;
	private String actionId;
	private ArrayList<ValueEntry> values = new ArrayList<>();
	private String type = "actionToValue";

	private int connectorValue = -1;

	private JSONArray jsonData = new JSONArray();

	private UUID refId = UUID.randomUUID();

	public UUID getRequestId() {
		return refId;
	}

	public String getMessage() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("pluginId", pluginId);
		json.put("actionId", actionId);

		json.put("refId", refId.toString());

		// Data prepared with setResolvedValues takes precedence; otherwise values are built with
		// placeholders resolved without variables.
		if (jsonData.length() > 0) {
			json.put("data", jsonData);
		} else {

			JSONArray array = new JSONArray();
			for (ValueEntry ve : values) {
				JSONObject obj = new JSONObject();
				obj.put("id", ve.getId());

				if (ve.getType().equalsIgnoreCase("text") || ve.getType().equalsIgnoreCase("number")) {
					obj.put("value", StateManager.resolvePlaceholders(Objects.toString(ve.getValue(), null), null));
				} else {
					obj.put("value", ve.getValue());
				}

				array.put(obj);
			}
			json.put("data", array);
		}
		return json;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	/**
	 * Rebuilds jsonData on each call. Both branches resolve placeholders, so each value must be a
	 * String.
	 */
	public void setResolvedValues(ArrayList<ValueEntry> entries, StringMap variables) {

		jsonData = new JSONArray();

		for (ValueEntry ve : entries) {
			JSONObject obj = new JSONObject();
			obj.put("id", ve.getId());

			if (ve.getType().equalsIgnoreCase("text") || ve.getType().equalsIgnoreCase("number")) {
				obj.put("value", StateManager.resolvePlaceholders(Objects.toString(ve.getValue(), null), variables));
			} else {
				obj.put("value", StateManager.resolvePlaceholders(Objects.toString(ve.getValue(), null), variables));
			}

			jsonData.put(obj);
		}

	}

}
