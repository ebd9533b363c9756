package app.plugin;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.StateAwarenessEvent;
import app.core.state.StateSystem;
import app.core.ui.TemplateEditor;
import app.upgrades.UpgradePrompt;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;
import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plugin-declared event that fires when a plugin state equals the configured value. It is
 * persisted through toJson and loadJson using short keys.
 */
public class PluginEventAction extends Action2 {

	private String id;
	private String pluginId;
	private String name;
	private String format;
	private String valueType;
	private String eventName;

	private int type;

	private String valueStateId;
	private ArrayList<String> choices = new ArrayList<>();

	private String value;

	ComboBox<String> choiceBox;
	private TemplateEditor valueField;

	private JSONArray localStates = new JSONArray();

	private int subCategoryIndex = -1;

	private String pip = "";

	private String description = "";

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		// These keys must stay in step with loadJson. KEY_TYPE is written here but is not read
		// back there.
		json.put("KEY_TYPE", "PLUGIN_EVENT");
		json.put("kID", id);
		json.put("kPID", pluginId);
		json.put("kName", name);
		json.put("kFormat", format);
		json.put("kVT", valueType);
		json.put("kEV", eventName);
		json.put("kVSI", valueStateId);
		json.put("kChoices", choices);
		json.put("kVal", value);
		json.put("kpip", pip);

		json.put("kLS", localStates);

		return json;
	}

	@Override
	public void loadJson(String s) {
		// A missing key leaves the field's current value in place. org.json drops keys put with a
		// null value, so fields that were null on save stay untouched on load.
		JSONObject json = new JSONObject(s);

		if (json.has("kID"))
			id = json.getString("kID");
		if (json.has("kPID"))
			pluginId = json.getString("kPID");
		if (json.has("kName"))
			name = json.getString("kName");
		if (json.has("kFormat"))
			format = json.getString("kFormat");
		if (json.has("kVT"))
			valueType = json.getString("kVT");
		if (json.has("kVal"))
			value = json.getString("kVal");
		if (json.has("kChoices")) {
			JSONArray arr = json.getJSONArray("kChoices");
			// Choices are replaced, not merged, when the key is present.
			choices.clear();
			for (int i = 0; i < arr.length(); i++) {
				choices.add(arr.getString(i));
			}
		}

		if (json.has("kEV"))
			eventName = json.getString("kEV");
		if (json.has("kVSI"))
			valueStateId = json.getString("kVSI");

		if (json.has("kpip"))
			pip = json.getString("kpip");

		if (json.has("kLS")) {
			localStates = json.getJSONArray("kLS");
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public void execute(StringMap overrideDefaults) {
		// do nothing.
	}

	/**
	 * Returns 1 when the incoming event matches and 2 otherwise. Both branches require the upgrade
	 * check to pass: entry 1 of the client's upgrades, cast to UpgradePrompt, or ConnectionManager
	 * authorization when there is no client connection.
	 */
	@Override
	public int runAction(Config event, Page currentPage, int currentPlayerNumber, int currentIteration,
			StringMap player, ClientConnection clientConnection) {

		boolean pro;

		if (event instanceof app.plugin.model.PluginEvent) {
			pro = clientConnection != null ? ((UpgradePrompt) clientConnection.getUpgrades().get(1)).isAccepted()
					: ConnectionManager.getInstance().isAuthorized();
			if (pro) {
				app.plugin.model.PluginEvent event2 = (app.plugin.model.PluginEvent) event;
				// Matches when the incoming event's id equals this event's id, ignoring case.
				if (event2.getEventId().equalsIgnoreCase(getId())) {
					return 1;
				}
			}
		} else if (event instanceof StateAwarenessEvent) {
			pro = clientConnection != null ? ((UpgradePrompt) clientConnection.getUpgrades().get(1)).isAccepted()
					: ConnectionManager.getInstance().isAuthorized();
			if (pro) {
				StateAwarenessEvent event2 = (StateAwarenessEvent) event;
				// A state change with a null value never matches.
				if (event2 != null && event2.getStateValue() != null) {
					if (event2.getStateKey().equalsIgnoreCase(getValueStateId())) {
						// A null configured value compares as "". Placeholders are resolved
						// against the player before a case-insensitive comparison with the new
						// state value.
						String value = "";
						if (getValue() != null) {
							value = StateManager.resolvePlaceholders(getValue(), player);
						}

						if (value.equalsIgnoreCase(event2.getStateValue())) {
							return 1;
						}
					}
				}
			}
		}

		return 2;
	}

	/**
	 * Builds an event from plugin JSON. Missing or invalid name, id, format, type, valueType or
	 * valueStateId, or a JSONException from a wrongly typed field, logs an error and returns null
	 * instead of a partial event.
	 */
	public static PluginEventAction fromJson(JSONObject json, Plugin plugin, ActionCatalog catalog) {

		PluginEventAction pe = new PluginEventAction();
		pe.setPluginId(plugin.getPluginId());

		try {

			if (json.has("name")) {
				pe.setName(json.getString("name"));
			} else {
				Logger.getInstance().logError("Plugin System",
						"Missing Data: Event needs a name, \"name\":\"eventname\" ");
				return null;
			}

			if (json.has("id")) {
				pe.setId(json.getString("id"));
			} else {
				Logger.getInstance().logError("Plugin System", "Missing Data: Event needs an id, \"id\":\"idtext\" ");
				return null;
			}

			if (json.has("format")) {
				pe.setFormat(json.getString("format"));
			} else {
				Logger.getInstance().logError("Plugin System",
						"Missing Data: Action needs a format, \"format\":\"format_text\" ");
				return null;
			}

			if (json.has("type")) {
				String s1 = json.getString("type");

				// "execute" maps to 1 and "communicate" to 2. This int is exposed only through
				// getType3, not getType.
				switch (s1) {
				case "execute":
					pe.setType(1);
					break;
				case "communicate":
					pe.setType(2);
					break;
				default:
					Logger.getInstance().logError("Plugin System",
							"Incorrect Data: Event needs a valid type, \"type\":\"communicate\" ");
					return null;
				}

			} else {
				Logger.getInstance().logError("Plugin System",
						"Missing Data: Event needs a type, \"type\":\"communicate\" ");
				return null;
			}

			if (json.has("valueType")) {
				String s1 = json.getString("valueType");
				// Stored before validation; an invalid value still returns null, so the partly
				// built event is discarded.
				pe.setValueType(s1);

				switch (s1) {
				case "text":
					break;
				case "choice":
					break;
				case "none":
					break;
				default:
					Logger.getInstance().logError("Plugin System",
							"Incorrect Data: Event needs a valid value type, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\" ");
					return null;
				}

			} else {
				Logger.getInstance().logError("Plugin System",
						"Missing Data: Event needs a valueType, \"type\":\"text\" or \"type\":\"choice\" or \"type\":\"none\"");
				return null;
			}

			if (json.has("valueStateId")) {
				pe.setValueStateId(json.getString("valueStateId"));
			} else {
				Logger.getInstance().logError("Plugin System",
						"Missing Data: Event needs an valueStateId, \"valueStateId\":\"idtext\" ");
				return null;
			}

			if (json.has("expectedValue")) {
				// expectedValue is stored in eventName, which is saved as kEV.
				pe.setEventName(json.getString("expectedValue"));
			}

			if (json.has("valueChoices")) {
				JSONArray choices = json.getJSONArray("valueChoices");

				for (int i = 0; i < choices.length(); i++) {
					String s = choices.getString(i);
					pe.addChoice(s);
				}
			}

			pe.setPip(catalog.getIconPath());
			if (json.has("subCategoryId")) {
				// An unknown subCategoryId is only logged and the event is still returned, with
				// the category's icon as pip and subCategoryIndex -1. pip is replaced only when the
				// sub-category has a non-blank image path.
				PageLink sub = catalog.findSubCategory(json.optString("subCategoryId", "Error"));
				if (sub != null && sub.getImagePath() != null && !sub.getImagePath().isBlank()) {
					pe.setPip(sub.getImagePath());
				}

				if (sub != null) {
					pe.setSubCategoryIndex(plugin.allocateOffset(sub.getName()));
				} else {
					Logger.getInstance().logError("Plugin System",
							"Error in JSON structure: Event is pointing to a subCategoryId that is not defined.");
				}
			}

			if (json.has("localstates")) {
				pe.setData(json.getJSONArray("localstates"));
			}

		} catch (JSONException e) {
			Logger.getInstance().logError("Plugin System", "Error in JSON structure: " + e.getLocalizedMessage());
			return null;
		}

		return pe;
	}

	public void setData(JSONArray arr) {
		localStates = arr;
	}

	public JSONArray getLocalStates() {
		return localStates;
	}

	private void addChoice(String option) {
		choices.add(option);
	}

	/**
	 * A live state list registered under valueStateId takes precedence; the choices declared in
	 * the plugin JSON are used only when there is none.
	 */
	public ArrayList<String> getChoices() {

		ArrayList<String> states = StateSystem.getInstance().getStateList(valueStateId);

		if (states == null) {
			return choices;
		} else {
			return states;
		}

	}

	public void setOptions(ArrayList<String> choices) {
		this.choices = choices;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Set from an action list entry, which carries no state id or value type: those are copied
	 * from the loaded plug-in's own definition of this event.
	 */
	public void setEventId(String id) {
		this.id = id;
		copyDefinition();
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
		copyDefinition();
	}

	private void copyDefinition() {
		Plugin plugin = (id == null || pluginId == null) ? null : PluginManager.getInstance().getPluginById(pluginId);
		if (plugin == null || valueStateId != null) {
			return;
		}
		for (ActionCatalog cat : plugin.getCategories()) {
			for (PluginEventAction def : cat.getEventActions()) {
				if (def.getId().equalsIgnoreCase(id)) {
					valueType = def.valueType;
					valueStateId = def.valueStateId;
					eventName = def.eventName;
					localStates = def.localStates;
					subCategoryIndex = def.subCategoryIndex;
					pip = def.pip;
				}
			}
		}
	}

	public String getStateId() {
		return valueStateId;
	}

	public String getExpectedValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType3() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getValueType() {
		return valueType;
	}

	public void setValueType(String valueType) {
		this.valueType = valueType;
	}

	public String getValueStateId() {
		return valueStateId;
	}

	public void setValueStateId(String valueStateId) {
		this.valueStateId = valueStateId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String getLegacyName() {
		return "";
	}

	@Override
	public String getTitle() {
		if (name != null) {
			return "Plug-in event - " + name;
		} else {
			return "Plug-in event";
		}
	}

	@Override
	public String getName2() {

		return name;
	}

	public int getSubCategoryIndex() {
		return subCategoryIndex;
	}

	public void setSubCategoryIndex(int subCategoryIndex) {
		this.subCategoryIndex = subCategoryIndex;
	}

	public void setPip(String pip) {
		this.pip = pip;
	}

	/**
	 * The icon of the event's sub-category, else of its category; null when there is none.
	 */
	public String getIconName() {
		return pip == null || pip.isBlank() ? null : pip;
	}

	@Override
	public Color getColor() {
		return Colors.GREEN_LIME;
	}

	@Override
	public Color getAltColor() {
		return Colors.GREEN_DEEP;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	/**
	 * Always the state-awareness event type, regardless of the int type parsed in fromJson.
	 */
	@Override
	public String getType() {
		return "ON_STATE_AWARENESS_CHANGE";
	}

	/**
	 * Lays the format out as label, value editor, label, split at "$val". For example, "When $val
	 * changes" gives ["When ", " changes"]. String.split drops trailing empty strings, so "Value
	 * is $val" gives one part: there is no trailing label and the editor pane takes the top-right
	 * rounded corner.
	 */
	public HBox buildBox(int padMargin, int centerMargin, int leadingMargin, int trailingMargin, int titleFontSize) {

		String color2 = Colors.fromFxColor(getColor());
		String color = Colors.fromFxColor(getAltColor());

		HBox box = new HBox(0);

		String[] parts;
		boolean isSplit = false;

		if (getFormat().contains("$val")) {
			parts = getFormat().split("\\$val");
			isSplit = true;
		} else {
			parts = new String[] { getFormat() };
		}

		Label lbl = new Label(parts[0]);
		String style = "-fx-background-color: " + color2 + "; -fx-pref-height: 36px;-fx-text-fill: #ffffff;";
		if (isSplit) {
			style += "-fx-background-radius: 10 0 0 0;";
			style += "-fx-padding: 0 0 0 20;";
		} else {
			style += "-fx-background-radius: 10 10 10 0;";
			style += "-fx-padding: 0 20 0 20;";

		}
		lbl.setStyle(style);
		box.getChildren().add(lbl);
		HBox.setMargin(lbl, new Insets(centerMargin, 0, leadingMargin, 0));

		if (getFormat().contains("$val")) {

			javafx.scene.layout.StackPane pane = new javafx.scene.layout.StackPane();
			String padStyle = "-fx-background-color: " + color2
					+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;";

			// Only the last element in the row rounds its top-right corner.
			if (parts.length > 1) {
				padStyle += "-fx-background-radius: 0 0 0 0;";
			} else {
				padStyle += "-fx-background-radius: 0 10 0 0;";
			}

			pane.setStyle(padStyle);

			// Only "choice" gets a combo box; "text", "none" and any other value get a
			// TemplateEditor.
			if (getValueType().equalsIgnoreCase("choice")) {
				choiceBox = new ComboBox<>();
				choiceBox.setStyle("-fx-background-color: " + color
						+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");

				choiceBox.setCellFactory(lv -> new ListCell<String>() {
					@Override
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty || item == null) {
							setText(null);
							setStyle(null);
						} else {
							setText(item);
							setStyle("-fx-background-color: " + color + ";");
						}
					}
				});

				choiceBox.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						// Selecting an item writes it straight into value, so toJson sees the
						// choice without a separate save step.
						setValue(choiceBox.getValue());
					}
				});

				// Uses getChoices, so a live state list replaces the declared choices when one
				// exists.
				choiceBox.getItems().addAll(getChoices());
				choiceBox.setValue(getValue());
				pane.getChildren().add(choiceBox);

			} else {

				valueField = new TemplateEditor(value -> {
					setValue(value);
				});
				valueField.setValue(getValue());
				valueField.setColors(color, color2);

				pane.getChildren().add(valueField);
			}

			box.getChildren().add(pane);
			HBox.setMargin(pane, new Insets(centerMargin, 0, leadingMargin, 0));

			if (parts.length > 1) {

				Label lbl2 = new Label(parts[1]);
				lbl2.setStyle("-fx-background-color: " + color2
						+ ";-fx-background-radius: 0 10 0 0; -fx-pref-height: 36px;-fx-padding: 0 20 0 0;-fx-text-fill: #ffffff;");
				box.getChildren().add(lbl2);
				HBox.setMargin(lbl2, new Insets(centerMargin, 0, leadingMargin, 0));

			}

		}

		return box;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,
			int extra) {
		return buildBox(w, marginTop, marginBottom, r, extra);
	}

}
