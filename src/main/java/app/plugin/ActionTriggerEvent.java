package app.plugin;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.model4.StringMap;
import app.util.StateManager;

/**
 * Message sent to a plugin when an action fires. type starts as "action" and is switched by the
 * mark methods.
 */
public class ActionTriggerEvent {

	private String pluginId;
	private String actionId;
	private ArrayList<ValueEntry> data = new ArrayList<>();
	private String type = "action";

	private int connectorValue = -1;

	private JSONArray jsonData = new JSONArray();

	public String getMessage() {
		return toJson().toString();
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("pluginId", pluginId);
		// Any connectorValue of 0 or more switches to the connector form, which sends actionId
		// under "connectorId" with "value". The default of -1 sends a plain "actionId".
		if (connectorValue > -1) {
			json.put("value", connectorValue);
			json.put("connectorId", actionId);
		} else {
			json.put("actionId", actionId);
		}

		// Data prepared with setResolvedValues takes precedence. Otherwise data is built from the raw
		// entries, resolving placeholders without variables.
		if (jsonData.length() > 0) {
			json.put("data", jsonData);
		} else {

			JSONArray array = new JSONArray();
			for (ValueEntry ve : data) {
				JSONObject obj = new JSONObject();
				obj.put("id", ve.getId());

				// Only text and number values have placeholders resolved; other types are sent as
				// they are.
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

	public void setValues(ArrayList<ValueEntry> values) {
		this.data = values;
	}

	/**
	 * Rebuilds jsonData on each call. Both branches resolve placeholders against the variables, on
	 * each value in its String form.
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

	public void markDown() {
		type = "down";
	}

	public void markUp() {
		type = "up";
	}

	public void markConnectorChange() {
		type = "connectorChange";
	}

	public void setConnectorValue(int v) {
		connectorValue = v;
	}

}
