/*
 * Models one plugin-provided action or connector: create builds it from a plugin manifest entry,
 * toJson and loadJson save and restore it, execute runs it (as a command line or as bus events to
 * the plugin), and onScale drives it when it is a connector. The data list holds the variable
 * definitions, and values2 holds the current value for each one, matched case-insensitively by id.
 * The pane builders read and write values2 directly from their control listeners. Format strings
 * with {$id$} placeholders are split by splitFormat and decide which control goes where; line
 * definitions, parsed by applyLines, turn one format into several rows. The instance registers on
 * the shared event bus when constructed and unregisters in onRefresh, and its Subscribe handlers
 * refill choice lists and number limits for matching instances.
 */
package app.plugin;

import app.core.controls.AppPaths;
import app.core.actions.Action2;
import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.connection.ConnectionManager;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.state.event.StateDescriptor;
import app.core.ui.DropdownField;
import app.core.ui.OptionsField;
import app.core.ui.PickerField;
import app.core.ui.StyledField;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.apple.AppleScriptRunner;
import app.plugin.model.PluginSpec;
import app.util.Colors;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.LocaleUtils;
import app.util.LocalizedJson;
import app.util.ProcessOutputReader;
import app.util.StateManager;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;
import javafx.util.converter.LongStringConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An action or connector provided by a plugin, holding its data definitions, the chosen values and the panes to edit them.
 */
public class PluginAction extends Action2 {
	private String actionId;
	/**
	 * Identifies this instance in bus traffic: it is sent as instanceId in listChange events, and
	 * OnChoiceListUpdate and OnDataChange accept only updates whose instance id equals it or is
	 * blank. toJson does not save it, so a reloaded action gets a fresh value from
	 * AppPaths.randomId.
	 */
	String pluginTag = AppPaths.randomId();
	private String pluginId;
	private String name;
	private String description;
	private String prefix;
	/**
	 * Command template for type 1 actions; execute expands its {$id$} placeholders and the plugin
	 * folder marker before running it.
	 */
	private String command;
	/**
	 * Single-row format with {$id$} placeholders, rendered by buildLayout and createConnectorPane.
	 */
	private String format;
	/**
	 * Format for the on-hold pane built by createExtraPane.
	 */
	private String formatOnHold;
	/**
	 * Row formats joined by the -=TPBreak=- marker, derived from actionLines by parseLines.
	 */
	private String formatLines;
	/**
	 * The same joined row formats for the on-hold lines, written by parseLines.
	 */
	private String onHoldFormatLines;
	private int type; // 1 = execute by commandline, 2 = communicate with the plugin, 3 = connector.
	/**
	 * 0 runs a macOS command through /usr/bin/open, 1 through the AppleScript runner and 2 through
	 * bash -c. create maps AppleScript and Bash to 1 and 2, and the Windows path ignores this
	 * field.
	 */
	private int executionType = 0;
	/**
	 * Reported by isExtended; when true, isEdit returns false.
	 */
	private boolean inline;
	/**
	 * Variable definitions from the manifest; findData and findDataFor search it
	 * case-insensitively by id and return the first match.
	 */
	private ArrayList<PluginVariable> data = new ArrayList<>();
	/**
	 * Current value for each variable, kept to one entry per id by addOrUpdateValue. This is what
	 * gets saved, sent to the plugin and edited by the pane controls.
	 */
	ArrayList<ValueEntry> values2 = new ArrayList<>();
	StringMap context;
	/**
	 * Set by create when the manifest has no data array; isEdit then returns false.
	 */
	private boolean staticFlag = false;
	private boolean holdEnabled = false;
	/**
	 * Layout hints from the line suggestions; -1 means unset, and then no preferred width or
	 * indentation is applied.
	 */
	private int labelWidth = -1;
	private int lineIndentation = -1;
	private int onHoldLabelWidth = -1;
	private int onHoldIndentation = -1;
	/**
	 * Fill color of the pane pieces, returned by getColor; darkColor, returned by getAltColor,
	 * colors the inner controls.
	 */
	private Color lightColor = Colors.GRAY_LIGHT;
	private Color darkColor = Colors.GRAY_DARK;
	/**
	 * Short id for connectors, registered with or fetched from PluginManager in loadJson, and
	 * saved as ksci only when type is 3.
	 */
	private String connectorSettings = "";
	/**
	 * Choice combos of the most recently built pane. Each pane builder clears the list first, and
	 * buildChoice adds to it so OnChoiceListUpdate can find the combos by id.
	 */
	ArrayList<ComboBox<String>> comboBoxes = new ArrayList<>();

	/**
	 * Raw JSON array text of the line definitions from the manifest's lines object; setActionLines
	 * and setOnHoldLines reparse it through applyLines.
	 */
	private String actionLines = "";
	private String onHoldLines = "";
	/**
	 * Stays -1 until create finds the manifest's subCategoryId in the catalog.
	 */
	private int subCategoryIndex = -1;
	/**
	 * Image path of the matched subcategory, or empty when there is none.
	 */
	private String pipSetting = "";
	/**
	 * Holds the button built last by buildActionButton. openDialog positions its picker near that
	 * button and writes the chosen name onto it, so with several valueStore entries only the
	 * latest button is updated.
	 */
	private DropdownField dialogButton = null;

	public PluginAction() {
		// Registering in the constructor means every instance, including ones filled by loadJson,
		// receives list and limit updates until onRefresh unregisters it.
		EventBusHolder.getBus().register(this);
	}

	@Override
	public void onRefresh() {
		// Undoes the constructor's registration; after this the instance no longer reacts to list
		// or limit updates.
		EventBusHolder.getBus().unregister(this);
	}

	/**
	 * Booleans are written as the strings true and false, and loadJson reads them back with
	 * equalsIgnoreCase. kfm, ksLI and ksLILW are not written, so after a reload those values come
	 * only from the line definitions reparsed from kmald.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "PLUGIN_ACTION");
		json.put("kIEn", isEnabled());
		json.put("kID", actionId);
		json.put("kPID", pluginId);
		json.put("kName", name);
		json.put("kDesc", description);
		// The connector short id is saved only for type 3.
		if (type == 3)
			json.put("ksci", connectorSettings);

		json.put("kPrefix", prefix);
		json.put("kCmd", command);
		json.put("kFormat", format);
		json.put("kFormatOH", formatOnHold);
		json.put("kInline", inline ? "true" : "false");
		json.put("kStatic", staticFlag ? "true" : "false");
		json.put("kHHF", holdEnabled ? "true" : "false");
		json.put("kET", executionType);
		json.put("kPlugType", type);

		JSONArray jd = new JSONArray();
		// Null definitions are skipped, so the saved data array has no null slots.
		for (PluginVariable pv : data)
			if (pv != null)
				jd.put(pv.toJson());
		json.put("kData", jd);
		JSONArray jv = new JSONArray();

		for (ValueEntry ve : values2)
			jv.put(ve.toJson());
		json.put("kVals", jv);
		// getRGB packs alpha into the int, and loadJson restores it with the hasAlpha constructor,
		// so transparency survives the round trip.
		json.put("kcL", lightColor.getRGB());
		json.put("kcD", darkColor.getRGB());

		json.put("kmald", actionLines);
		json.put("kmold", onHoldLines);

		json.put("kpip", pipSetting);

		return json;
	}

	/**
	 * Each field is set only when its key exists, so missing keys leave the field defaults in
	 * place. Data definitions and value entries are appended to the lists already present, not
	 * substituted for them. Name, description and formats go through
	 * LocaleUtils.getLocalizedString.
	 */
	@Override
	public void loadJson(String spec) {
		JSONObject json = new JSONObject(spec);
		if (json.has("kID")) {
			actionId = json.getString("kID");
		}
		if (json.has("kIEn"))
			setEnabled(json.optBoolean("kIEn", true));
		if (json.has("kPID")) {
			pluginId = json.getString("kPID");
		}
		if (json.has("kName")) {
			name = LocaleUtils.getLocalizedString(json, "kName");
		}

		if (json.has("kDesc")) {
			description = LocaleUtils.getLocalizedString(json, "kDesc");
		}
		if (json.has("kPrefix")) {
			prefix = json.getString("kPrefix");
		}
		if (json.has("kpip")) {
			pipSetting = json.getString("kpip");
		}

		if (json.has("kCmd")) {
			command = json.getString("kCmd");
		}
		if (json.has("kFormat")) {
			format = LocaleUtils.getLocalizedString(json, "kFormat");
		}
		if (json.has("kfm")) {
			formatLines = LocaleUtils.getLocalizedString(json, "kfm");
		}

		if (json.has("kFormatOH")) {
			formatOnHold = LocaleUtils.getLocalizedString(json, "kFormatOH");
		}
		if (json.has("kInline")) {
			// Any stored text other than true, in any letter case, gives false.
			inline = json.getString("kInline").equalsIgnoreCase("true");
		}
		if (json.has("kStatic")) {
			staticFlag = json.getString("kStatic").equalsIgnoreCase("true");
		}
		if (json.has("kHHF")) {
			holdEnabled = json.getString("kHHF").equalsIgnoreCase("true");
		}
		if (json.has("kPlugType")) {
			type = json.getInt("kPlugType");
		}
		if (json.has("kET")) {
			executionType = json.getInt("kET");
		}
		if (json.has("ksLI"))
			lineIndentation = json.getInt("ksLI");
		if (json.has("ksLILW"))
			labelWidth = json.getInt("ksLILW");

		if (json.has("kData")) {
			JSONArray jData = json.getJSONArray("kData");
			for (int i = 0; i < jData.length(); i++) {
				JSONObject jData2 = jData.getJSONObject(i);
				if (jData2 != null) {
					PluginVariable pd = PluginVariable.parse(jData2);
					if (pd != null)
						data.add(pd);
					else {
						Logger.getInstance().logWarnWithSource("Actions", "Plugin Action data created is null: " + name + " -> " + jData2.toString());
					}
				} else
					Logger.getInstance().logWarnWithSource("Actions", "Plugin Action data json is null: " + name);

			}
		}

		// Values are loaded before the connector block below, because getHint builds the short-id
		// key from values2.
		if (json.has("kVals")) {
			JSONArray jVals = json.getJSONArray("kVals");
			for (int i = 0; i < jVals.length(); i++)
				values2.add(ValueEntry.fromJson(jVals.getJSONObject(i)));
		}
		if (json.has("kcL")) {
			int hexColor = json.getInt("kcL");
			lightColor = new Color(hexColor, true);
		}
		if (json.has("kcD")) {
			int hexColor = json.getInt("kcD");
			darkColor = new Color(hexColor, true);
		}

		// A saved short id is registered again under the current hint. Without one, PluginManager
		// supplies an existing or new id for this hint. Example hint: pc_plug_act|vol=50.
		if (type == 3) {
			connectorSettings = json.optString("ksci");
			if (!connectorSettings.isBlank()) {
				PluginManager.getInstance().registerShortId(pluginId, connectorSettings, getHint());
			} else {
				connectorSettings = PluginManager.getInstance().getOrCreateShortId(pluginId, getHint());

			}

		}

		// These calls run last so that applyLines reparses the saved line definitions. When they
		// are not blank and a row matches, this can overwrite the formatLines, labelWidth and
		// lineIndentation read from kfm, ksLI and ksLILW above.
		setActionLines(json.optString("kmald", ""));
		setOnHoldLines(json.optString("kmold", ""));

	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Only communicate-type actions with hold support react: they post a down event to the plugin
	 * over the bus, carrying the current values. onHide sends the matching up event.
	 */
	@Override
	public void onShow() {
		if (type == 2 && holdEnabled) {
			Logger.getInstance().logInfo("Plugin Instance", "Down event for " + pluginId);
			ActionTriggerEvent atr = new ActionTriggerEvent();
			atr.markDown();
			atr.setPluginId(pluginId);
			atr.setActionId(actionId);
			atr.setValues(values2);
			EventBusHolder.getBus().post(atr);
		}
	}

	/**
	 * Mirror of onShow using markUp, under the same type and hold condition.
	 */
	@Override
	public void onHide() {
		if (type == 2 && holdEnabled) {
			Logger.getInstance().logInfo("Plugin Instance", "Up event for " + pluginId);
			ActionTriggerEvent atr = new ActionTriggerEvent();
			atr.markUp();
			atr.setPluginId(pluginId);
			atr.setActionId(actionId);
			atr.setValues(values2);
			EventBusHolder.getBus().post(atr);
		}
	}

	/**
	 * True when the manifest's hasHoldFunctionality was set; create checks this to decide whether
	 * to read formatOnHold.
	 */
	@Override
	public boolean isOnHoldReady() {
		return holdEnabled;
	}

	/**
	 * Every type other than 3 counts as an action, including values other than 1 and 2.
	 */
	public boolean isAction() {
		return !(type == 3);
	}

	public boolean isConnector() {
		return type == 3;
	}

	/**
	 * Nothing runs unless the connection manager reports authorization, and connectors are refused
	 * because onScale drives them. Type 1 builds and starts a command. Type 2 sends the values to
	 * the plugin and, when an entry of type valueStore exists, waits for an answer and stores it.
	 * Other types fall through the switch and do nothing.
	 */
	@Override
	public void execute(StringMap variables) {
		if (!ConnectionManager.getInstance().isAuthorized()) {
			Logger.getInstance().logError("Plugin Instance",
					"Could not run the plugin action with the free base version of Touch Portal. To be able to use the plugins you need the Pro Upgrade.");
			return;
		}
		if (type == 3) {

			Logger.getInstance().logError("Plugin Instance", "Connectors should not be used as an action");
			return;
		}

		switch (type) {
		case 1: // Execute CMD
			if ((command != null) && (!command.isEmpty())) {
				String cmd = command;
				// Each {$id$} placeholder is replaced by the entry's value after that value's own
				// placeholders are resolved against the run's variables. Example: the command run
				// {$vol$} with vol=5 becomes run 5.
				if (values2 != null)
					for (ValueEntry ve : values2) {
						String itemVal = (String) ve.getValue();
						itemVal = StateManager.resolvePlaceholders(itemVal, variables);
						cmd = cmd.replace("{$" + ve.getId() + "$}", itemVal);
					}

				// The plugin folder marker expands to the plugins folder plus a trailing
				// separator, so the command can append a relative path.
				cmd = cmd.replace("%TP_PLUGIN_FOLDER%", AppPaths.getPluginsFolder() + File.separator);

				try {

					Logger.getInstance().logInfo("Plugin Instance", "Executing: " + cmd);
					// On Windows the whole string goes to Runtime.exec, which splits it on
					// whitespace into arguments. Reader threads drain both process streams into
					// the log, because an undrained pipe can fill and stall the child process.
					if (DesktopUtils.isWindows()) {
						Process proc = Runtime.getRuntime().exec(cmd);
						// Read the output
						new ProcessOutputReader(proc.getErrorStream(), "ERROR", "Plugin Instance").start();
						new ProcessOutputReader(proc.getInputStream(), "LOG  ", "Plugin Instance").start();
					}

					// On macOS the execution type picks the runner, and every case trims the
					// command first. On platforms that are neither Windows nor macOS, nothing is
					// started.
					if (DesktopUtils.isMac()) {

						switch (executionType) {
						case 1: // AppleScript
							AppleScriptRunner.run(cmd.trim());
							break;
						case 2: // Bash
							// bash -c receives the full command as one argument, so pipes and
							// quoting are handled by the shell.
							String[] terminalcmd2 = new String[3];
							terminalcmd2[0] = "/bin/bash";
							terminalcmd2[1] = "-c";
							terminalcmd2[2] = cmd.trim();
							Process proc2 = Runtime.getRuntime().exec(terminalcmd2, null);
							new ProcessOutputReader(proc2.getErrorStream(), "ERROR", "Plugin Instance").start();
							new ProcessOutputReader(proc2.getInputStream(), "LOG  ", "Plugin Instance").start();
							break;
						default:
							// In the default case, /usr/bin/open receives the trimmed command as a
							// single argument, so it is treated as one path or name and not split
							// into arguments.
							String[] terminalcmd = new String[2];
							terminalcmd[0] = "/usr/bin/open";
							terminalcmd[1] = cmd.trim();
							Process proc = Runtime.getRuntime().exec(terminalcmd, null);
							new ProcessOutputReader(proc.getErrorStream(), "ERROR", "Plugin Instance").start();
							new ProcessOutputReader(proc.getInputStream(), "LOG  ", "Plugin Instance").start();
							break;
						}
					}

				} catch (IOException e) {
					Logger.getInstance().logError("Plugin Instance", "Trying to execute an command line action but fails: " + cmd);

				}
			} else {
				Logger.getInstance().logError("Plugin Instance", "Trying to execute an command line action but no cmd value is given.");
			}
			break;
		case 2: // Communicate with the plugin

			// With a valueStore entry the call is a request that expects an answer; otherwise a
			// one-way trigger event is posted.
			if (hasValueStore()) {

				ActionRequestEvent atr = new ActionRequestEvent();
				atr.setPluginId(pluginId);
				atr.setActionId(actionId);
				atr.setResolvedValues(values2, variables);
				EventBusHolder.getBus().post(atr);
				// The request id links the plugin's answer to this call; the answer is taken from
				// the plugin's pending values under this key.
				String refTag = atr.getRequestId().toString();
				// The calling thread blocks, checking every 100 ms for up to 5000 ms. On timeout
				// an error is logged and nothing is stored.
				long waitUntil = System.currentTimeMillis() + 5000;
				String response;
				// Poll for the plugin's answer until it arrives or the wait times out.
				while (true) {
					response = PluginManager.getInstance().getPluginById(pluginId).removePendingValue(refTag);
					if (response != null) {
						break;
					}
					if (System.currentTimeMillis() > waitUntil) {
						Logger.getInstance().logError("Plugin Instance", "Executed plugin action but timeout waiting for return value.");
						return;
					}
					ThreadUtils.sleep(100);
				}
				// Only the first valueStore entry receives the answer. That entry's value names
				// where the answer goes, and the method returns right after storing it.
				for (ValueEntry ve : values2) {
					if (ve.getType().equalsIgnoreCase("valueStore")) {
						String id = (String) ve.getValue();
						// Local variables go to the run context, everything else to the global state.
						if (id.contains("$local{")) {
							if (variables == null) {
								variables = new StringMap();
							}
							variables.store(id, response);
						} else {
							StateSystem.getInstance().setState(id, response);
						}
						return;

					}
				}

				Logger.getInstance().logError("Plugin Instance", "Executed plugin action, received callback value but no Value found to store it.");
			} else {
				// Nothing is awaited on this path; the event carries the values resolved against
				// the run's variables.
				ActionTriggerEvent atr = new ActionTriggerEvent();
				atr.setPluginId(pluginId);
				atr.setActionId(actionId);
				atr.setResolvedValues(values2, variables);
				EventBusHolder.getBus().post(atr);

			}
			break;

		}

	}

	/**
	 * The type match ignores case, so valueStore and VALUESTORE both count.
	 */
	private boolean hasValueStore() {
		for (ValueEntry ve : getValues()) {
			if (ve.getType().equalsIgnoreCase("valueStore")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Counts the digits after the first dot, ignoring surrounding whitespace: 12.50 gives 2 and 7
	 * gives 0. onScale uses the result to pick a fixed-point scale.
	 */
	private int countDecimals(String number) {
		if (number.contains(".")) {
			String[] parts = number.split("\\.");
			return parts[1].trim().length();
		}
		return 0;
	}

	/**
	 * d is a percentage of the connector's range. The range starts from getRangeStart and
	 * getRangeEnd, is replaced by any lowerBound or upperBound entry that parses, and falls back
	 * to 0..100 when max is not above min. Example: bounds 0.5 and 10 with d=50 give 0.5 + 9.5*0.5
	 * = 5.25. The bounds have one decimal, so the plugin receives (int)(5.25*10) = 52.
	 */
	@Override
	public void onScale(double d) {
		if (type == 3) {
			double min = getRangeStart();
			double max = getRangeEnd();
			int decimalCount = 0;
			for (ValueEntry ve : getValues()) {
				// Types are matched ignoring case, so the lowerBound and upperBound types used by
				// the builders match here. A bound that does not parse is ignored and the earlier
				// value stays.
				if (ve.getType().equalsIgnoreCase("lowerbound")) {
					try {
						min = Double.parseDouble((String) ve.getValue());
						int dc = countDecimals((String) ve.getValue());
						if (dc > decimalCount) {
							decimalCount = dc;
						}
					} catch (Exception ignored) {
					}
				}
				if (ve.getType().equalsIgnoreCase("upperbound")) {
					try {
						max = Double.parseDouble((String) ve.getValue());
						int dc = countDecimals((String) ve.getValue());
						if (dc > decimalCount) {
							decimalCount = dc;
						}
					} catch (Exception ignored) {

					}

				}
			}
			// An empty or inverted range is replaced by 0..100.
			if (max <= min) {
				min = 0;
				max = 100;
			}
			double value = min + ((max - min) * .01 * d);

			// Clamping keeps a d below 0 or above 100 at the range ends.
			value = Math.min(max, Math.max(min, value));

			ActionTriggerEvent atr = new ActionTriggerEvent();
			atr.markConnectorChange();
			// The connector value is an int. With decimals it is scaled by 10 to the power of the
			// largest decimal count; otherwise it is truncated.
			if (decimalCount > 0) {
				atr.setConnectorValue((int) (value * (Math.pow(10, decimalCount))));
			} else {
				atr.setConnectorValue((int) value);
			}
			atr.setPluginId(pluginId);
			atr.setActionId(actionId);
			atr.setValues(values2);
			EventBusHolder.getBus().post(atr);

			// Also records the raw percentage, truncated to int, under this instance's hint key.
			StateSystem.getInstance().setNumericAndConnect(getHint(), (int) d, true);

		} else {
			Logger.getInstance().logError("Plugin Instance", "Actions should not be used as an connector");
		}
	}

	/**
	 * Builds a key from the plugin id, the action id and every id=value pair in order. Example:
	 * plugin p, action a and one entry vol=5 give pc_p_a|vol=5. Changing any value changes the
	 * key, and loadJson uses this key to register connector short ids.
	 */
	@Override
	public String getHint() {
		String hint = "pc_" + pluginId + "_" + actionId;

		for (ValueEntry ve : values2)
			hint += "|" + ve.getId() + "=" + (String) ve.getValue();
		return hint;
	}

	/**
	 * Builds an action from one manifest entry and returns null when the JSON is malformed or a
	 * required piece is missing. Name and id are always required, a prefix is required for
	 * non-connectors below API 7, and a type is required for non-connectors. A connector without a
	 * type becomes type 3. Unknown executionType values are logged but do not stop creation.
	 */
	public static PluginAction create(LocalizedJson jsonObject, Plugin plugin, ActionCatalog cat, Color light, Color dark, boolean connector) {
		PluginAction pa = new PluginAction();
		pa.setPluginId(plugin.getPluginId());
		pa.setLightColor(light);
		pa.setDarkColor(dark);

		try {
			if (jsonObject.has("name")) {
				pa.setName(jsonObject.getLocalizedString("name"));
			} else {
				Logger.getInstance().logError("Plugin System", "Missing Data: Action needs a name, \"name\":\"actionname\" ");
				return null;
			}

			if (jsonObject.has("id")) {
				pa.setActionId(jsonObject.getString("id"));
			} else {
				Logger.getInstance().logError("Plugin System", "Missing Data: Action needs an id, \"id\":\"idtext\" ");
				return null;
			}
			if (jsonObject.has("description")) {
				pa.setDescription(jsonObject.getLocalizedString("description"));
			}

			if (jsonObject.has("prefix")) {
				pa.setPrefix(jsonObject.getString("prefix"));
			} else {
				if (!connector) {
					// From API 7 on, a missing prefix is accepted.
					if (plugin.getApiVersion() < 7) {
						Logger.getInstance().logError("Plugin System", "Missing Data: Action needs an prefix, \"prefix\":\"prefix_text\" ");
						return null;
					}
				}
			}

			if (jsonObject.has("type")) {

				switch (jsonObject.getString("type")) {
				case "execute":
					pa.setType(1);
					break;
				case "communicate":
					pa.setType(2);
					break;
				default:
					Logger.getInstance().logError("Plugin System", "Incorrect Data: Action needs a valid type, \"type\":\"communicate\" or \"type\":\"execute\" ");
					return null;
				}
			} else {
				if (!connector) {
					Logger.getInstance().logError("Plugin System", "Missing Data: Action needs a type, \"type\":\"communicate\" or \"type\":\"execute\" ");
					return null;
				} else {
					pa.setType(3);
				}
			}

			if (jsonObject.has("executionType")) {
				switch (jsonObject.getString("executionType")) {
				case "AppleScript":
					pa.setExecutionType(1);
					break;
				case "Bash":
					pa.setExecutionType(2);
					break;
				default:
					Logger.getInstance().logError("Plugin System",
							"Incorrect Data: If you use the execution type, specify an allowed type, \"executionType\":\"AppleScript\" or \"executionType\":\"Bash\" ");

					break;
				}
			}

			// API 7 and later always render inline; older plugins opt in with tryInline.
			if (plugin.getApiVersion() >= 7) {
				pa.setInline(true);
			} else {
				if (jsonObject.has("tryInline")) {
					pa.setInline(jsonObject.getBoolean("tryInline"));
				}
			}

			if (jsonObject.has("hasHoldFunctionality")) {
				pa.setHoldEnabled(jsonObject.getBoolean("hasHoldFunctionality"));
			}

			if (jsonObject.has("format")) {
				pa.setFormat(jsonObject.getLocalizedString("format"));
			}

			// Each present lines section is kept as JSON text, and its setter parses it at once
			// into the row formats and layout hints.
			if (jsonObject.has("lines")) {
				JSONObject lines = jsonObject.getJSONObject("lines");
				if (lines != null) {
					int succeed = 0;

					if (lines.has("action")) {
						succeed++;
						pa.setActionLines(lines.getJSONArray("action").toString());
					}

					if (lines.has("onhold")) {
						succeed++;
						pa.setOnHoldLines(lines.getJSONArray("onhold").toString());
					}

					if (succeed < 1) {
						Logger.getInstance().logError("Plugin System", "Incorrect Data: lines object is empty. Cannot create action lines.");
					}

				} else {
					Logger.getInstance().logError("Plugin System", "Incorrect Data: lines object found but lines object is null.");
				}
			}

			// The on-hold format is read only when hold support was enabled earlier in this
			// method; a blank result leaves formatOnHold unchanged.
			if (pa.isOnHoldReady()) {
				String onHold = jsonObject.getLocalizedString("formatOnHold");
				if (!onHold.isBlank()) {
					pa.setFormatOnHold(onHold);
				}
			}

			if (jsonObject.has("data")) {
				JSONArray jsonData = jsonObject.getJSONArray("data");
				for (int v = 0; v < jsonData.length(); v++) {
					JSONObject data2 = jsonData.getJSONObject(v);
					if (data2 != null) {
						PluginVariable pd = PluginVariable.parse(data2);
						if (pd != null) {
							// Each definition also gets a ValueEntry seeded from its default text,
							// merged by id.
							pa.addData(pd);

							ValueEntry ve = new ValueEntry();
							ve.setId(pd.getId());
							ve.setType(pd.getType());
							if (pd instanceof NumberVariable) {
								// Integer-only defaults are truncated through a double, so 3.7
								// becomes 3. A default that does not parse is kept as text.
								if (((NumberVariable) pd).isIntegerOnly()) {
									try {
										int val = (int) Double.parseDouble(pd.getDefaultText());
										ve.setValue(val + "");
									} catch (NumberFormatException ea) {
										ve.setValue(pd.getDefaultText());
									}

								} else {
									ve.setValue(pd.getDefaultText());

								}
							} else {
								ve.setValue(pd.getDefaultText());
							}

							pa.addOrUpdateValue(ve);
						} else {
							Logger.getInstance().logWarnWithSource("Actions", "PluginAction actiondata is null. from json: " + data2.toString());
						}
					} else {
						Logger.getInstance().logWarnWithSource("Actions", "PluginAction actiondata from jsonarray is null.");
					}
				}
			} else {
				// An action with no data array at all is marked static.
				pa.setStatic(true);
			}

			if (jsonObject.has("execution_cmd")) {
				pa.setCommand(jsonObject.getString("execution_cmd"));
			}

			// When the subcategory has an image, that image becomes the pip setting, and the
			// plugin allocates an index for the subcategory name.
			if (jsonObject.has("subCategoryId")) {
				PageLink pl = cat.findSubCategory(jsonObject.optString("subCategoryId", "Error"));
				if (pl != null && pl.getImagePath() != null && !pl.getImagePath().isBlank()) {
					pa.setPipSetting(pl.getImagePath());
				}
				if (pl != null) {
					pa.setSubCategoryIndex(plugin.allocateOffset(pl.getName()));
				}
			}

		} catch (JSONException e) {
			Logger.getInstance().logError("Plugin System", "Error in JSON structure: " + e.getLocalizedMessage());
			return null;
		}

		return pa;
	}

	public String getActionLines() {
		return actionLines;
	}

	/**
	 * Setting the text reparses it at once, so formatLines and the layout hints follow it. Blank
	 * text keeps the earlier derived values.
	 */
	public void setActionLines(String lines) {
		this.actionLines = lines;
		applyLines("action");
	}

	public String getOnHoldLines() {
		return onHoldLines;
	}

	public void setOnHoldLines(String lines) {
		this.onHoldLines = lines;
		applyLines("onhold");
	}

	/**
	 * Joins every lineFormat in the line's data array, each one prefixed with the -=TPBreak=-
	 * marker, and buildLayout later splits on that marker into rows. Example: A and B give
	 * -=TPBreak=-A-=TPBreak=-B. A suggestions object sets the label width and indentation for the
	 * section, and its absence resets them to -1. An empty data array returns false with nothing
	 * changed. A missing data key throws JSONException, which applyLines catches and logs.
	 */
	private boolean parseLines(String section, JSONObject line) {
		String actionFormat = "";
		// Format for actions
		JSONArray d = line.getJSONArray("data");
		if (d != null && d.length() > 0) {

			for (int z = 0; z < d.length(); z++) {
				JSONObject jo2 = d.getJSONObject(z);
				if (jo2 != null) {
					if (jo2.has("lineFormat")) {
						actionFormat += "-=TPBreak=-" + jo2.getString("lineFormat");
					}
				}
			}
			// Optional layout hints for the lines.
			JSONObject part = line.optJSONObject("suggestions");
			// Section names match ignoring case; any other section builds the string but stores
			// nothing.
			if (section.equalsIgnoreCase("action")) {
				formatLines = actionFormat;
				if (part != null) {
					labelWidth = part.optInt("firstLineItemLabelWidth", -1);
					lineIndentation = part.optInt("lineIndentation", -1);
				} else {
					labelWidth = -1;
					lineIndentation = -1;
				}
			} else if (section.equalsIgnoreCase("onhold")) {
				onHoldFormatLines = actionFormat;
				if (part != null) {
					onHoldLabelWidth = part.optInt("firstLineItemLabelWidth", -1);
					onHoldIndentation = part.optInt("lineIndentation", -1);
				} else {
					onHoldLabelWidth = -1;
					onHoldIndentation = -1;
				}
			}

			return true;
		} else {
			Logger.getInstance().logError("Plugin System", "Incorrect Data: lines -> action -> line object does not have any lines. Cannot create action lines.");
			return false;
		}
	}

	/**
	 * Walks the rows in order. A row whose language equals the default locale's language is parsed
	 * and ends the walk if that succeeds. Rows marked default, or without a language, are parsed
	 * but the walk continues, so a later language row overrides them. Example with locale de: rows
	 * default then de both apply, with de last; with locale en only default applies.
	 */
	private void applyLines(String section) {
		String lines = actionLines;
		if (section.equalsIgnoreCase("onhold")) {
			lines = onHoldLines;
		}
		if (lines == null || lines.isBlank())
			return;

		try {
			// Malformed JSON is caught below and logged, keeping whatever was parsed before the
			// failure.
			JSONArray jsonLines = new JSONArray(lines);
			if (jsonLines != null) {
				for (int i = 0; i < jsonLines.length(); i++) {
					JSONObject row = jsonLines.getJSONObject(i);
					String l = row.optString("language", "empty");
					if (Messages.defaultLocale.getLanguage().equalsIgnoreCase(l)) {
						// A line set in the user's language wins; default sets are used until one is found.
						if (parseLines(section, row))
							return;
					} else {
						if (l.equalsIgnoreCase("default") || l.equalsIgnoreCase("empty")) {
							parseLines(section, row);
						}
					}
				}
			}
		} catch (JSONException e) {
			Logger.getInstance().logError("Plugin System", "Incorrect Data: lines -> " + section + " -> line object parsing failed. Cannot create action lines. (" + e.getMessage() + ")");
		}

	}

	public void setFormatOnHold(String action_format_onhold) {
		formatOnHold = action_format_onhold;
	}

	public void setHoldEnabled(boolean hhf) {
		holdEnabled = hhf;

	}

	/**
	 * Null definitions are ignored.
	 */
	private void addData(PluginVariable pd) {
		if (data != null) {
			if (pd != null) {
				data.add(pd);
			}
		}
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String id) {
		this.actionId = id;
	}

	public String getPluginId() {
		return pluginId;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType2() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isExtended() {
		return inline;
	}

	public void setInline(boolean inline) {
		this.inline = inline;
	}

	public ArrayList<PluginVariable> getData() {
		return data;
	}

	public void setData(ArrayList<PluginVariable> data) {
		// Rebuilds each definition through toJson and PluginVariable.parse, drops nulls, and puts
		// the new list in place of the old one.
		ArrayList<PluginVariable> items = new ArrayList<>();

		for (PluginVariable dv : data) {
			if (dv != null) {
				PluginVariable updated = PluginVariable.parse(dv.toJson());
				items.add(updated);
			}

		}

		this.data = items;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<ValueEntry> getValues() {
		return values2;
	}

	public void setValues(ArrayList<ValueEntry> values) {
		// Rebuilds each entry through toJson and fromJson into a new list that takes the place of
		// values2.
		ArrayList<ValueEntry> items = new ArrayList<>();

		for (ValueEntry dv : values) {
			ValueEntry updated = ValueEntry.fromJson(dv.toJson());
			items.add(updated);
		}

		this.values2 = items;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isStatic() {
		return staticFlag;
	}

	public void setStatic(boolean staticFlag) {
		this.staticFlag = staticFlag;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public Color getLightColor() {
		return lightColor;
	}

	public void setLightColor(Color lightColor) {
		this.lightColor = lightColor;
	}

	public Color getDarkColor() {
		return darkColor;
	}

	public void setDarkColor(Color darkColor) {
		this.darkColor = darkColor;
	}

	public String getFormat() {
		return format;
	}

	public String getFormatOnHold() {
		return formatOnHold;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setFormatLines(String formatLines2) {
		this.formatLines = formatLines2;

	}

	public String getFormatLines() {
		return formatLines;
	}

	public int getExecutionType() {
		return executionType;
	}

	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}

	public int getLabelWidth() {
		return this.labelWidth;
	}

	public int getLineIndentation() {
		return this.lineIndentation;
	}

	/**
	 * Lists each entry as id -> value | after the name in brackets. Text and number values have
	 * their placeholders resolved without run variables, and a null value prints as null. Example:
	 * [Volume] vol -> 5 | .
	 */
	@Override
	public String getLegacyName() {
		String name = "";

		if (values2 != null) {
			for (ValueEntry v : values2) {
				if (v.getType().equalsIgnoreCase("text") || v.getType().equalsIgnoreCase("number")) {
					String result = "null";
					if (v.getValue() != null) {
						result = StateManager.resolvePlaceholders((String) v.getValue(), null);
					}
					name += v.getId() + " -> " + result + " | ";

				} else {
					name += v.getId() + " -> " + v.getValue() + " | ";
				}
			}
		}

		return "[" + getName() + "] " + name;
	}

	/**
	 * The prefix titles the action; without one, a fixed title is used.
	 */
	@Override
	public String getTitle() {
		if (prefix != null && !prefix.isEmpty())
			return prefix;

		return "Plugin action";
	}

	@Override
	public String getName2() {
		return name;
	}

	@Override
	public Color getColor() {
		return lightColor;
	}

	@Override
	public Color getAltColor() {
		return darkColor;
	}

	@Override
	public boolean isEdit() {
		// Editable only when not inline, not static, with at least one value and without a format.

		if (!inline && !staticFlag && values2.size() >= 1) {
			if (format == null || format.trim().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Ids match ignoring case. A matching entry only takes the new value and keeps its own id and
	 * type; otherwise the entry is appended. Entries added through here therefore stay one per id.
	 */
	public void addOrUpdateValue(ValueEntry entry2) {
		boolean found = false;

		for (ValueEntry ve : values2)
			if (ve.getId().equalsIgnoreCase(entry2.getId())) {
				ve.setValue(entry2.getValue());
				found = true;
				break;
			}
		if (!found)
			values2.add(entry2);

	}

	/**
	 * Returns the first definition whose id matches, ignoring case, or null.
	 */
	public PluginVariable findData(String id) {
		for (PluginVariable pd : data) {
			if (pd.getId().equalsIgnoreCase(id)) {
				return pd;
			}

		}

		return null;
	}

	/**
	 * Reads the current value from the bound control according to the field type and merges it
	 * through addOrUpdateValue. This switch on type is case-sensitive, unlike the other type
	 * checks in this class. valueStore reads nothing from a control.
	 */
	public void addValueFrom(FieldBinding fieldData) {
		String id = fieldData.getId();
		String type = fieldData.getType();
		ValueEntry ve = new ValueEntry();
		ve.setId(id);
		ve.setType(type);
		switch (type) {
		case "file": {
			StyledField fileField = ((StyledField) fieldData.getControl());
			ve.setValue(fileField.getTextField().getText());
			break;
		}
		case "folder": {
			StyledField folderField = ((StyledField) fieldData.getControl());
			ve.setValue(folderField.getTextField().getText());
			break;
		}
		case "choice": {
			ComboBox choice = ((ComboBox) fieldData.getControl());
			ve.setValue((String) choice.getValue());
			break;
		}
		case "text": {
			TemplateEditor picker = (TemplateEditor) fieldData.getControl();
			ve.setValue(picker.getValue());

			break;
		}
		case "number": {
			TextField numField = ((TextField) fieldData.getControl());
			ve.setValue(numField.getText());

			break;
		}
		case "lowerBound": {
			TextField numField = ((TextField) fieldData.getControl());
			ve.setValue(numField.getText());

			break;
		}
		case "upperBound": {
			TextField numField = ((TextField) fieldData.getControl());
			ve.setValue(numField.getText());

			break;
		}
		case "switch": {
			ComboBox sw = ((ComboBox) fieldData.getControl());
			ve.setValue((String) sw.getValue());

			break;
		}
		case "color": {
			ColorPicker colPicker = ((ColorPicker) fieldData.getControl());
			// The FX color is converted to AWT and stored as hex RGBA, the form buildColor parses
			// back.
			Color colorized = Colors.fromFxColor((javafx.scene.paint.Color) colPicker.getValue());
			ve.setValue(Colors.toHexRgba(colorized));

			break;
		}
		case "valueStore":

			break;
		}

		addOrUpdateValue(ve);

	}

	/**
	 * Splits a format into literal text and placeholder tokens. A placeholder {$id$} becomes $id,
	 * keeping the leading dollar sign that the pane builders use to recognize placeholders before
	 * stripping it with substring(1). Literal text before a placeholder is trimmed and dropped
	 * when empty, while text after the last placeholder is kept as it is. Example: Set {$vol$} now
	 * gives Set, $vol and " now".
	 */
	private ArrayList<String> splitFormat(String format) {
		ArrayList<String> result = new ArrayList<>();

		String remainder = format;
		int pos = remainder.indexOf("{$");
		while (pos > -1) {
			String pre = remainder.substring(0, pos).trim();

			remainder = remainder.substring(pos);
			int close = remainder.indexOf("$}");

			if (!pre.isEmpty())
				result.add(pre);
			if (close > -1) {
				String vark = remainder.substring(1, close);
				remainder = remainder.substring(close + 2);
				result.add(vark);

			} else {
				// When text precedes an unclosed {$, the loop runs once more with the marker at
				// position 0 and lands here. Example: A {$x gives A and {$x.
				if (pos == 0) {
					// if here the pos = 0 and close -1, there is no closing tag. just put all the remainder stuff in permanently and stop.
					result.add(remainder.substring(0));
					break;
				}
			}
			pos = remainder.indexOf("{$");
			if (pos == -1 && remainder.length() > 0) {
				result.add(remainder);
			}
		}
		// A format without any placeholder comes back as a single element; an empty format gives
		// an empty list.
		if (result.isEmpty() && remainder.length() > 0) {
			result.add(remainder);
		}

		return result;

	}

	/**
	 * Builds a single row from format with fixed 2 px margins and no description header, though a
	 * description still squares off the top corners. Unlike the other builders it also renders
	 * lowerBound and upperBound entries, and it skips valueStore ones.
	 */
	@Override
	public Pane createConnectorPane() {
		comboBoxes.clear();

		int top = 2;
		int bottom = top;
		boolean hasDesc = (description != null && !description.isEmpty());
		HBox hBox = new HBox();
		VBox vBox = new VBox();
		HBox actionBox = new HBox(0);
		vBox.getChildren().add(actionBox);

		ArrayList<String> formatData = splitFormat(format);
		int t = 0;
		boolean isFirst = true;
		boolean isLast = false;
		for (String part : formatData) {
			t++;
			// isLast marks the final part so that its right corners are rounded.
			if (t == formatData.size()) {
				isLast = true;
			}
			// A part containing $ is a placeholder, compared case-insensitively against every
			// value entry; a placeholder with no matching entry renders nothing.
			if (part.indexOf("$") != -1) {
				for (ValueEntry ve2 : getValues()) {
					if (ve2.getId().equalsIgnoreCase(part.substring(1))) {
						switch (ve2.getType()) {
						case "choice":
							actionBox.getChildren().add(buildChoice(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "text":
							actionBox.getChildren().add(buildText(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "number":
							actionBox.getChildren().add(buildNumber(isFirst, isLast, ve2, top, bottom, hasDesc));

							break;
						case "lowerBound":
							actionBox.getChildren().add(buildLowerBound(isFirst, isLast, ve2, top, bottom, hasDesc));

							break;
						case "upperBound":
							actionBox.getChildren().add(buildUpperBound(isFirst, isLast, ve2, top, bottom, hasDesc));

							break;
						case "switch":
							actionBox.getChildren().add(buildSwitch(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "color":
							actionBox.getChildren().add(buildColor(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "file":
							actionBox.getChildren().add(buildFile(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "folder":
							actionBox.getChildren().add(buildFolder(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						}
					}

				}
			} else {
				actionBox.getChildren().add(buildLabel(isFirst, isLast, part, top, bottom, hasDesc));
			}
			isFirst = false;
		}
		hBox.getChildren().add(vBox);

		return hBox;
	}

	/**
	 * Renders the on-hold format, falling back to buildLayout with zero sizes when there is none.
	 * The description label sits on top with rounded top corners. The row below omits lowerBound,
	 * upperBound and valueStore entries.
	 */
	@Override
	public Pane createExtraPane() {
		comboBoxes.clear();
		if (formatOnHold == null || formatOnHold.trim().isEmpty()) {
			return buildLayout(0, 0, 0, 0, 0);
		}

		int top = 0;
		int bottom = top;
		boolean hasDesc = (description != null && !description.isEmpty());
		HBox hBox = new HBox();
		VBox vBox = new VBox();
		if (hasDesc) {
			// Here the header is added whenever a description exists, whether or not line
			// definitions are present.
			String color = Colors.toWebColor(getColor());
			Label descLabel = new Label(description);
			descLabel.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: 10 10 0 0;"
					+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

			descLabel.setWrapText(true);
			vBox.getChildren().add(descLabel);

		}
		HBox actionBox = new HBox(0);
		vBox.getChildren().add(actionBox);

		ArrayList<String> formatData = splitFormat(formatOnHold);
		int t = 0;
		boolean isFirst = true;
		boolean isLast = false;
		for (String part : formatData) {
			t++;
			if (t == formatData.size()) {
				isLast = true;
			}
			if (part.indexOf("$") != -1) {
				for (ValueEntry ve2 : getValues()) {
					if (ve2.getId().equalsIgnoreCase(part.substring(1))) {
						switch (ve2.getType()) {
						case "choice":
							actionBox.getChildren().add(buildChoice(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "text":
							actionBox.getChildren().add(buildText(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "number":
							actionBox.getChildren().add(buildNumber(isFirst, isLast, ve2, top, bottom, hasDesc));

							break;
						case "switch":
							actionBox.getChildren().add(buildSwitch(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "color":
							actionBox.getChildren().add(buildColor(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "file":
							actionBox.getChildren().add(buildFile(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						case "folder":
							actionBox.getChildren().add(buildFolder(isFirst, isLast, ve2, top, bottom, hasDesc));
							break;
						}
					}

				}
			} else {
				actionBox.getChildren().add(buildLabel(isFirst, isLast, part, top, bottom, hasDesc));
			}
			isFirst = false;
		}
		hBox.getChildren().add(vBox);

		return hBox;
	}

	/**
	 * Renders the main format as one row per line from formatLines, or as a single row from
	 * format. When both are empty, the base class label pane is used, and calling it through super
	 * keeps createLabelPane from recursing into this method. The description header appears only
	 * when there are no line definitions, and then the top margin drops to 0.
	 */
	public HBox buildLayout(int w, int marginTop, int marginBottom, int r, int extra) {
		comboBoxes.clear();
		if (ThreadUtils.isEmpty(format) && ThreadUtils.isEmpty(formatLines)) {
			return (HBox) super.createLabelPane(w, marginTop, marginBottom, r, extra);
		}

		int top = marginTop;
		int bottom = marginBottom;
		boolean hasDesc = (description != null && !description.isEmpty());
		HBox hBox = new HBox();
		VBox vBox = new VBox();
		if (hasDesc && ThreadUtils.isEmpty(actionLines)) {
			String color = Colors.toWebColor(getColor());
			Label descLabel = new Label(description);
			descLabel.setStyle("-fx-background-color: " + color + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: 10 10 0 0;"
					+ "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

			descLabel.setWrapText(true);
			vBox.getChildren().add(descLabel);
			top = 0;
		}

		String formats[] = null;
		if (formatLines == null || formatLines.isBlank()) {
			formats = new String[1];
			formats[0] = format;
		} else {
			// Splitting on the marker written by parseLines gives one format per row.
			formats = formatLines.split("-=TPBreak=-");
		}
		for (int f = 0; f < formats.length; f++) {
			String format = formats[f];

			HBox actionBox = new HBox(0);
			vBox.getChildren().add(actionBox);

			ArrayList<String> formatData = splitFormat(format);
			int t = 0;
			boolean isFirst = true;
			boolean isLast = false;
			for (String part : formatData) {
				t++;
				if (t == formatData.size()) {
					isLast = true;
				}
				if (part.indexOf("$") != -1) {
					for (ValueEntry ve2 : getValues()) {
						if (ve2.getId().equalsIgnoreCase(part.substring(1))) {
							switch (ve2.getType()) {
							case "choice":
								actionBox.getChildren().add(buildChoice(isFirst, isLast, ve2, top, bottom, hasDesc));
								break;
							case "text":
								actionBox.getChildren().add(buildText(isFirst, isLast, ve2, top, bottom, hasDesc));

								break;
							case "number":
								actionBox.getChildren().add(buildNumber(isFirst, isLast, ve2, top, bottom, hasDesc));

								break;
							case "switch":
								actionBox.getChildren().add(buildSwitch(isFirst, isLast, ve2, top, bottom, hasDesc));
								break;
							case "color":
								actionBox.getChildren().add(buildColor(isFirst, isLast, ve2, top, bottom, hasDesc));
								break;
							// valueStore entries are rendered, as a picker button, only by this
							// builder.
							case "valueStore":
								actionBox.getChildren().add(buildActionButton(isFirst, isLast, ve2, top, bottom));
								break;
							case "file":
								actionBox.getChildren().add(buildFile(isFirst, isLast, ve2, top, bottom, hasDesc));
								break;
							case "folder":
								actionBox.getChildren().add(buildFolder(isFirst, isLast, ve2, top, bottom, hasDesc));
								break;

							}
						}

					}
				} else {
					actionBox.getChildren().add(buildLabel(isFirst, isLast, part, top, bottom, hasDesc));
				}
				isFirst = false;
			}
		}

		hBox.getChildren().add(vBox);

		return hBox;
	}

	/**
	 * Shows the stored value on a button that opens the value picker. The right-side rounding is
	 * fixed, whatever the button's position.
	 */
	private Node buildActionButton(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		StackPane stack = new StackPane();
		stack.setStyle("-fx-background-color: " + fillColor + ";" + "-fx-background-radius: 0 10 10 0;"
				+ "\t-fx-pref-height: " + 36 + "px;" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;");

		dialogButton = new DropdownField(e -> {
			openDialog(v);
		});
		dialogButton.setColors(textColor, fillColor);
		dialogButton.setDisplayText((String) v.getValue());
		// Sizing is deferred to a later FX-thread turn, after the button has been added to the
		// stack.
		Platform.runLater(() -> {
			dialogButton.fitWidth();
		});

		stack.getChildren().add(dialogButton);

		return stack;
	}

	private void openDialog(ValueEntry v) {
		// Shows a value picker and stores the chosen value in the entry and on the dialog button.
		int w = 400;
		int h = 400;
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		// The entry keeps the state id while the button shows the pretty name, so the saved value
		// and the visible text differ. updateLink is called with link after each pick.
		ValuePicker vp = new ValuePicker(w, h, fillColor, textColor, true, sp -> {
			String newValue = sp.getStateDef().getPrettyName();
			v.setValue(sp.getStateDef().getStateId());
			dialogButton.setDisplayText(newValue);
			updateLink(link);
		});
		ThreadUtils.placeNear(vp, w, h, dialogButton);

		vp.initOwner(MainStage.instance);
		vp.show();
	}

	/**
	 * Corner radii follow the CSS order top-left, top-right, bottom-right, bottom-left. The first
	 * piece rounds its left corners and the last its right ones, but the top corners stay square
	 * when a description header sits above. Example: a single piece without a description gets 10
	 * 10 10 10, and with one it gets 0 0 10 10. Every builder repeats this rule.
	 */
	private Node buildSwitch(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		// labelWidth applies only to the first piece of a row.
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}

		buttonStack.setStyle(stackStyle);

		ComboBox<String> switchField = new ComboBox<>();
		switchField.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");

		switchField.setCellFactory(c -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
				setGraphic(null);
				setStyle("-fx-background-color: " + textColor + ";" + "-fx-text-fill: #ffffff;");
			}
		});
		// The handler is installed before the initial setValue, so a non-null starting value also
		// runs it once.
		switchField.setOnAction(e -> {
			if (switchField.getValue() != null) {
				v.setValue((String) switchField.getValue());
				updateLink(link);
			}

		});
		switchField.setValue((String) v.getValue());
		// The choices are always On and Off, added after the value is set.
		switchField.getItems().add("On");
		switchField.getItems().add("Off");
		buttonStack.getChildren().add(switchField);
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Fills the choices from the state system under the definition's id when such a state exists,
	 * and otherwise from the ChoiceVariable's list. The combo's id is set to the definition id,
	 * and the combo is kept in comboBoxes so OnChoiceListUpdate can replace its items later.
	 */
	private StackPane buildChoice(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		PluginVariable data = findData(v.getId());

		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}

		buttonStack.setStyle(stackStyle);

		ComboBox<String> switchField = new ComboBox<>();
		switchField.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");

		switchField.setCellFactory(c -> new ListCell<String>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty ? null : item);
				setGraphic(null);
				setStyle("-fx-background-color: " + textColor + ";" + "-fx-text-fill: #ffffff;");
			}
		});
		switchField.setOnAction(e -> {
			if (switchField.getValue() != null) {
				v.setValue((String) switchField.getValue());
				updateLink(link);

				// tell the plugin which list of this action instance changed
				ShortIdEvent listEvent = new ShortIdEvent(pluginId, "listChange");
				listEvent.putEntry("actionId", actionId);
				listEvent.putEntry("instanceId", pluginTag);
				listEvent.putEntry("listId", v.getId());
				listEvent.putEntry("value", (String) switchField.getValue());
				listEvent.addValues(values2);
				EventBusHolder.getBus().post(listEvent);
			}

		});
		// The value is set before the items are filled and after the handler is installed, so a
		// non-null saved value both selects and triggers a listChange post.
		switchField.setValue((String) v.getValue());

		// Exceptions from the lookup, or from a state value that is not a collection, are
		// swallowed and leave the list as it was.
		StateHolder stateHolder = null;
		try {
			stateHolder = StateSystem.getInstance().getState(data.getId());
		} catch (Exception ignored) {
		}
		if (stateHolder != null) {
			try {
				switchField.getItems().addAll((Collection) stateHolder.getValue());
			} catch (Exception ignored) {
			}
		} else {
			if (data != null) {
				switchField.getItems().addAll(((ChoiceVariable) data).getValueChoices());
			}
		}

		buttonStack.getChildren().add(switchField);
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));
		if (data != null)
			switchField.setId(data.getId());
		else {
			Logger.getInstance().logWarnWithSource("Plugin System", "Cannot render plugin action properly, reference to data object is null");
		}
		comboBoxes.add(switchField);

		return buttonStack;
	}

	/**
	 * Uses a TemplateEditor when the preference to show codes as tags is on, and a PickerField
	 * otherwise. For number definitions with limits, an out-of-range entry is replaced by the
	 * nearest limit and an info dialog is shown; text that does not parse is stored as typed.
	 * Example: with a minimum of 0, the input -5 stores the minimum.
	 */
	private StackPane buildText(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());
		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();
		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}
		buttonStack.setStyle(stackStyle);

		if (Pref.getInstance().getShowCodesAsTags()) {
			TemplateEditor templateField = new TemplateEditor(str -> {

				PluginVariable pvv = findDataFor(v);
				if (pvv instanceof NumberVariable) {
					if (((NumberVariable) pvv).hasMinValue()) {
						try {
							if (Double.parseDouble(str) < ((NumberVariable) pvv).getMinValue()) {
								str = "" + ((NumberVariable) pvv).getMinValue();
								Dialogs.showInfo("This data has a minimum value of " + ((NumberVariable) pvv).getMinValue() + " and your value is lower. Please correct the value.");

							}
						} catch (Exception ea) {
							// we let the next round handle invalid data
						}

					}
					if (((NumberVariable) pvv).hasMaxValue()) {
						try {
							if (Double.parseDouble(str) > ((NumberVariable) pvv).getMaxValue()) {
								str = "" + ((NumberVariable) pvv).getMaxValue();
								Dialogs.showInfo("This data has a maximum value of " + ((NumberVariable) pvv).getMaxValue() + " and your value is higher. Please correct the value.");
							}
						} catch (Exception ea) {
							// we let the next round handle invalid data
						}
					}
				}
				v.setValue(str);

			});
			templateField.setColors(textColor, fillColor);
			templateField.setValue((String) v.getValue());
			buttonStack.getChildren().add(templateField);

		} else {

			PickerField picker = new PickerField();
			picker.setColors(textColor, fillColor);
			picker.setText((String) v.getValue());
			// Fires on every edit. Equal old and new text is ignored, and each change resizes the
			// picker to its text.
			picker.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {

					PluginVariable pvv = findDataFor(v);
					if (pvv instanceof NumberVariable) {
						if (((NumberVariable) pvv).hasMinValue()) {
							try {
								if (Double.parseDouble(newValue) < ((NumberVariable) pvv).getMinValue()) {
									newValue = "" + ((NumberVariable) pvv).getMinValue();
									Dialogs.showInfo("This data has a minimum value of " + ((NumberVariable) pvv).getMinValue() + " and your value is lower. Please correct the value.");

								}
							} catch (Exception ea) {
								// we let the next round handle invalid data
							}

						}
						if (((NumberVariable) pvv).hasMaxValue()) {
							try {
								if (Double.parseDouble(newValue) > ((NumberVariable) pvv).getMaxValue()) {
									newValue = "" + ((NumberVariable) pvv).getMaxValue();
									Dialogs.showInfo("This data has a maximum value of " + ((NumberVariable) pvv).getMaxValue() + " and your value is higher. Please correct the value.");
								}
							} catch (Exception ea) {
								// we let the next round handle invalid data
							}
						}
					}

					v.setValue(newValue);
					picker.resizeField();
				}
			});

			// Initial sizing is deferred to a later FX-thread turn.
			Platform.runLater(() -> {
				picker.resizeField();
			});

			buttonStack.getChildren().add(picker);
		}
		PluginVariable pvv = findDataFor(v);
		if (pvv != null && pvv instanceof NumberVariable) {
			if (((NumberVariable) pvv).isIntegerOnly()) {
				long defaultVal = 0;
				String test = (String) v.getValue();

				if (!test.trim().isEmpty()) {
					defaultVal = Long.parseLong(test);
				}
			} else {
				final DecimalFormat format = new DecimalFormat("#.0");
				final DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.getDefault());
				sym.setDecimalSeparator('.');
				format.setDecimalFormatSymbols(sym);
			}
		}

		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Text box for number entries. Limit checks run before storing: a value outside the
	 * definition's minimum or maximum stores the previous text instead and shows an info dialog.
	 * Example: with limits 1 and 10, typing 12 after 5 leaves 5 stored. A TextFormatter then
	 * restricts what can be typed.
	 */
	private StackPane buildNumber(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());
		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();
		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}
		buttonStack.setStyle(stackStyle);

		TextField textbox = new TextField();
		// Consuming the context menu request suppresses the text field's menu.
		textbox.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

		textbox.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");

		textbox.textProperty().addListener((observable, oldValue, newValue) -> {

			if (oldValue == null || !oldValue.equals(newValue)) {

				PluginVariable pvv = findDataFor(v);
				if (pvv instanceof NumberVariable) {
					if (((NumberVariable) pvv).hasMinValue()) {
						try {
							if (Double.parseDouble(newValue) < ((NumberVariable) pvv).getMinValue()) {
								newValue = oldValue;
								Dialogs.showInfo("This data has a minimum value of " + ((NumberVariable) pvv).getMinValue() + " and your value is lower. Please correct the value.");

							}
						} catch (Exception ea) {
							// we let the next round handle invalid data
						}

					}
					if (((NumberVariable) pvv).hasMaxValue()) {
						try {
							if (Double.parseDouble(newValue) > ((NumberVariable) pvv).getMaxValue()) {
								newValue = oldValue;
								Dialogs.showInfo("This data has a maximum value of " + ((NumberVariable) pvv).getMaxValue() + " and your value is higher. Please correct the value.");
							}
						} catch (Exception ea) {
							// we let the next round handle invalid data
						}
					}
				}

				v.setValue(newValue);
				ThreadUtils.fitWidth(textbox, 30);
				updateLink(link);
			}

		});
		try {
			// A value loaded as Integer is shown as its decimal text. Any other value that is not
			// a String fails the cast, is logged, and returns the stack without a text box.
			if (v.getValue() instanceof Integer) {
				textbox.setText(Integer.valueOf((int) v.getValue()) + "");
			} else {
				textbox.setText((String) v.getValue());
			}
		} catch (Exception e) {
			Logger.getInstance().logError("Actions", "There seems to be an issue with a plugin action. Action is not loaded properly and may not function properly.");
			return buttonStack;
		}
		PluginVariable pvv = findDataFor(v);
		if (pvv != null && pvv instanceof NumberVariable) {
			if (((NumberVariable) pvv).isIntegerOnly()) {
				long defaultVal = 0;
				String test = "";

				if (v.getValue() instanceof Integer) {
					test = Integer.valueOf((int) v.getValue()) + "";
				} else {
					test = (String) v.getValue();
				}

				if (test != null && !test.trim().isEmpty()) {
					defaultVal = Long.parseLong(test);
				}

				// For integer-only values the text must be an optional minus sign followed by
				// digits, so empty, - and -12 pass while 1.5 is rejected. The formatter is seeded
				// with the parsed starting value.
				UnaryOperator<TextFormatter.Change> filter = c -> {
					if (c.getControlNewText().matches("-?([0-9][0-9]*)?")) {
						return c;
					} else {
						return null;
					}
				};

				StringConverter converter = new LongStringConverter();
				TextFormatter tFormat1 = new TextFormatter(converter, defaultVal, filter);
				textbox.setTextFormatter(tFormat1);
			} else {
				// Accepts only text that parses completely as a decimal number.
				final DecimalFormat format = new DecimalFormat("#.0");
				final DecimalFormatSymbols sym = new DecimalFormatSymbols(Locale.getDefault());
				// A dot is forced as the separator whatever the locale, so 3.25 parses fully,
				// while 3,25 stops after 3 and is rejected. Empty text is always allowed.
				sym.setDecimalSeparator('.');
				format.setDecimalFormatSymbols(sym);

				UnaryOperator<TextFormatter.Change> filter = c -> {
					if (c.getControlNewText().isEmpty()) {
						return c;
					}

					ParsePosition parsePosition = new ParsePosition(0);
					Object object = format.parse(c.getControlNewText(), parsePosition);

					if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
						return null;
					} else {
						return c;
					}
				};
				TextFormatter tFormat1 = new TextFormatter(filter);

				textbox.setTextFormatter(tFormat1);
			}
		}

		buttonStack.getChildren().add(textbox);
		ThreadUtils.fitWidth(textbox, 30);
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Edits the connector's lower bound as free text. Every change is stored in the entry and also
	 * under kRangeStart via putValue, and the starting value is written there when the pane is
	 * built. onScale reads lowerBound entries to set its range.
	 */
	private StackPane buildLowerBound(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}

		buttonStack.setStyle(stackStyle);

		TextField textbox = new TextField();
		textbox.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

		textbox.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");

		textbox.textProperty().addListener((observable, oldValue, newValue) -> {

			// The comparison ignores case, so a change only in letter case is not stored.
			if (oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {

				v.setValue(newValue);
				putValue("kRangeStart", newValue);
				ThreadUtils.fitWidth(textbox, 30);
				updateLink(link);
			}

		});

		textbox.setText((String) v.getValue());
		putValue("kRangeStart", (String) v.getValue());

		buttonStack.getChildren().add(textbox);
		Platform.runLater(() -> {
			ThreadUtils.fitWidth(textbox, 30);
		});
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;

	}

	/**
	 * Same as buildLowerBound, for the upper end and writing kRangeEnd.
	 */
	private StackPane buildUpperBound(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}

		buttonStack.setStyle(stackStyle);

		TextField textbox = new TextField();
		textbox.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, Event::consume);

		textbox.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0px;"
				+ "-fx-text-fill: #ffffff;");

		textbox.textProperty().addListener((observable, oldValue, newValue) -> {

			if (oldValue == null || !oldValue.equalsIgnoreCase(newValue)) {

				v.setValue(newValue);
				putValue("kRangeEnd", newValue);
				ThreadUtils.fitWidth(textbox, 30);
				updateLink(link);
			}

		});

		textbox.setText((String) v.getValue());
		putValue("kRangeEnd", (String) v.getValue());

		buttonStack.getChildren().add(textbox);
		Platform.runLater(() -> {
			ThreadUtils.fitWidth(textbox, 30);
		});
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;

	}

	/**
	 * Path field with a browse button. A chosen file's absolute path becomes the value, and typing
	 * in the field stores the text directly.
	 */
	private StackPane buildFile(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}
		buttonStack.setStyle(stackStyle);

		FileVariable pvv = (FileVariable) findDataFor(v);

		OptionsField fileField = new OptionsField(null, "...");
		fileField.setBrowseAction(e -> {
			FileChooser fileChooser = new FileChooser();
			// The dialog is owned by the field's window, so the field must be in a scene when the
			// button is pressed.
			File selectedFile = fileChooser.showOpenDialog(fileField.getScene().getWindow());
			if (selectedFile != null) {
				v.setValue(selectedFile.getAbsolutePath());
				fileField.setText(selectedFile.getAbsolutePath());
				updateLink(link);
				fileField.resizeField();
			}
		});

		// Typed text is stored without calling updateLink; only a browse pick calls it.
		fileField.getTextField().textProperty().addListener((observable, oldValue, newValue) -> {

			if (oldValue == null || !oldValue.equals(newValue)) {
				if (fileField != null) {
					fileField.setText(newValue);
					fileField.resizeField();
				}
				v.setValue(newValue);

			}

		});

		fileField.setColors(textColor, fillColor);

		fileField.setText((String) v.getValue());
		fileField.resizeField();

		buttonStack.getChildren().add(fileField);
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Folder field whose chooser starts in the last folder picked anywhere, as kept in
	 * preferences, or in a platform default when none is stored. A pick updates the preference,
	 * the entry and the field.
	 */
	private StackPane buildFolder(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();

		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}
		buttonStack.setStyle(stackStyle);

		FolderVariable pvv = (FolderVariable) findDataFor(v);

		String defaultPath = Pref.getInstance().getLastFolderPath();
		if (defaultPath.isEmpty()) {
			if (DesktopUtils.isWindows()) {
				defaultPath = System.getenv("ProgramData") + "\\Microsoft\\Windows\\Start Menu\\Programs\\";
			} else {
				defaultPath = "\\applications";
			}
		}
		// Captured once when the pane is built, so a later pick changes where other panes start,
		// not this one.
		String initialPath = defaultPath;

		StyledField folderField = new StyledField(null, "...");
		folderField.setAction(e -> {
			DirectoryChooser directoryChooser = new DirectoryChooser();
			directoryChooser.setInitialDirectory(new File(initialPath));
			File selectedDirectory = directoryChooser.showDialog(folderField.getScene().getWindow());
			if (selectedDirectory != null) {
				Pref.getInstance().setLastFolderPath(selectedDirectory.getAbsolutePath());
				v.setValue(selectedDirectory.getAbsolutePath());
				folderField.setValue(selectedDirectory.getAbsolutePath());
				updateLink(link);

			}
		});

		folderField.setColors(textColor, fillColor);

		folderField.setValue((String) v.getValue());
		folderField.fitWidth();

		buttonStack.getChildren().add(folderField);
		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Stored colors are hex RGBA text. Only a string longer than 8 characters is parsed into the
	 * picker; otherwise the picker keeps its default color. Each pick is written back as hex RGBA.
	 */
	private StackPane buildColor(boolean isFirst, boolean isLast, ValueEntry v, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		String textColor = Colors.toWebColor(getAltColor());

		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}

		StackPane buttonStack = new StackPane();
		String stackStyle = "-fx-background-color: " + fillColor + ";" + "\t-fx-pref-height: " + 36 + "px;" + "-fx-background-radius: "
				+ tl + " " + tr + " " + br + " " + bl + ";" + "-fx-padding: 0 10 0 10;" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
			}
		}
		buttonStack.setStyle(stackStyle);

		ColorPicker colorPicker = new ColorPicker();
		if (v.getValue() != null) {
			String col = (String) v.getValue();
			System.out.println("STORED COLOR: " + col);
			if (col.length() > 8) {

				Color c = Colors.parseRgba(col);
				javafx.scene.paint.Color c2 = Colors.toFxColor(c);
				colorPicker.setValue(c2);
			}
		}
		colorPicker.setOnAction(e -> {
			Color value = Colors.fromFxColor(colorPicker.getValue());
			v.setValue(Colors.toHexRgba(value));
			updateLink(link);
		});
		colorPicker.setStyle("-fx-background-color: " + textColor + ";" + "-fx-background-radius: 10 10 10 10;" + "-fx-border-width: 0;"
				+ "-fx-pref-height: " + 26 + "px;");
		buttonStack.getChildren().add(colorPicker);

		HBox.setMargin(buttonStack, new Insets(top, 0, bottom, 0));

		return buttonStack;
	}

	/**
	 * Literal text between placeholders. Only the first piece of a row gets lineIndentation as
	 * left padding, with -1 treated as 0. It also gets labelWidth unless it is the last piece too,
	 * so a label alone on its row is not widened.
	 */
	private Node buildLabel(boolean isFirst, boolean isLast, String part, int top, int bottom, boolean hasDesc) {
		String fillColor = Colors.toWebColor(getColor());
		int tl = 0;
		int bl = 0;
		int tr = 0;
		int br = 0;
		if (isFirst && !hasDesc) {
			tl = 10;
		}
		if (isFirst) {
			bl = 10;
		}
		if (isLast && !hasDesc) {
			tr = 10;
		}
		if (isLast) {
			br = 10;
		}
		int indented = lineIndentation;
		if (indented == -1) {
			indented = 0;
		}

		int left = isFirst ? indented : 0;
		int right = isLast ? 0 : 0;
		String stackStyle = "-fx-background-color: " + fillColor + ";" + "-fx-background-radius: " + tl + " " + tr + " " + br + " " + bl
				+ ";" + " -fx-pref-height: " + 36 + "px;" + "-fx-padding: 0 " + right + " 0 " + left + ";" + "-fx-text-fill: #ffffff;";
		if (isFirst) {
			if (labelWidth != -1) {
				if (!isLast) {
					stackStyle += "-fx-pref-width: " + labelWidth + "px; ";
				}
			}
		}

		Label descLabel = new Label(part);
		descLabel.setStyle(stackStyle);
		descLabel.setPadding(new Insets(0, right, 0, left));

		HBox.setMargin(descLabel, new Insets(top, 0, bottom, 0));

		return descLabel;
	}

	/**
	 * Same lookup as findData, keyed by the entry's id.
	 */
	private PluginVariable findDataFor(ValueEntry v) {
		for (PluginVariable pvv : data) {
			if (pvv.getId().equalsIgnoreCase(v.getId())) {
				return pvv;
			}
		}
		return null;
	}

	/**
	 * The event's name is matched against combo ids, which buildChoice sets to definition ids. The
	 * list swap runs through Platform.runLater so the controls are only touched on the FX thread.
	 */
	@Subscribe
	public void OnChoiceListUpdate(StateDescriptor se) {
		// only update when the list targets this instance or no instance at all
		if (!pluginTag.equalsIgnoreCase(se.getValue()) && !se.getValue().trim().isEmpty()) {
			return;
		}

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				for (ComboBox<String> comboBox : comboBoxes) {
					if (comboBox.getId().equalsIgnoreCase(se.getName())) {
						comboBox.getItems().clear();
						try {
							comboBox.getItems().addAll((ArrayList<String>) se.getOptions());
							if (comboBox.getItems().size() > 0) {
								// Selecting the first item changes the value, which runs the
								// combo's action handler, so the entry is updated and a listChange
								// event is posted for it.
								comboBox.setValue(comboBox.getItems().get(0));
							}
						} catch (Exception e) {
							Logger.getInstance().logError("State Manager", "Problem parsing new list of choices. " + e.getLocalizedMessage());
						}
					}
				}

			}
		});
	}

	/**
	 * Applies the new minimum and maximum to each number definition with the event's data id, for
	 * this instance or, when the instance id is blank, for every instance. The number and text
	 * field checks read these limits on the next edit.
	 */
	@Subscribe
	public void OnDataChange(PluginSpec vds) {
		if ((pluginTag.equalsIgnoreCase(vds.getInstanceId())) || (vds.getInstanceId().trim().isEmpty())) {
			for (PluginVariable pvv : data) {
				if (pvv.getId().equalsIgnoreCase(vds.getDataId())) {
					if (pvv instanceof NumberVariable) {
						((NumberVariable) pvv).setMinValue(vds.getMinValue());
						((NumberVariable) pvv).setMaxValue(vds.getMaxValue());
					}
				}
			}
		}
	}

	/**
	 * Hidden until the connection manager is ready; after that the base class decides.
	 */
	@Override
	public boolean isShown() {
		if (!ConnectionManager.getInstance().getReady()) {
			return false;
		}
		return super.isShown();
	}

	/**
	 * Only the type changes; connectorSettings is not set and no short id is registered here.
	 */
	public void convertToConnector() {
		type = 3;

	}

	public void setConnectorSettings(String cc) {
		connectorSettings = cc;
	}

	public int getSubCategoryIndex() {
		return subCategoryIndex;
	}

	public void setSubCategoryIndex(int subCategoryIndex) {
		this.subCategoryIndex = subCategoryIndex;
	}

	public void setPipSetting(String p) {
		pipSetting = p;
	}

	public String getPipSetting() {
		return pipSetting;

	}

	/**
	 * Routes the base label pane to buildLayout, which itself calls super.createLabelPane when
	 * there is no format to render.
	 */
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildLayout(w, marginTop, marginBottom, r, extra);
	}
}
