/*
 * Applies the current value of a chosen plugin state to one button, as a background color, a text
 * color or a base64 icon, depending on changeType. The editor row from createControls writes
 * changeType, stateId and stateSelection through TypeChangeHandler and StateChangeHandler. The
 * caller supplies buttonPosition, pageTitle and targetId through setters. execute reads the state
 * value from StateSystem at run time, builds one JSON payload and hands it to a StateUpdateThread
 * aimed at targetId.
 */
package app.action.handlers;

import app.core.actions2.StateUpdateThread;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.frames.Messages;
import app.plugin.PluginManager;
import app.util.Colors;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class PluginVisualsChangeAction extends Action2 {

	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);

	}
	// 1 = background color, 2 = text color, 3 = icon
	private int changeType = 1;
	private String placeholderValue = "";

	/**
	 * Registry key passed to StateSystem.getState in execute; StateChangeHandler sets it from the
	 * plugin action id it looks up for the chosen label.
	 */
	private String stateId = "";

	/**
	 * Display label for stateComboBox, saved next to stateId so the combo box can show the same
	 * entry again.
	 */
	private String stateSelection = "";
	ComboBox<String> typeComboBox;
	ComboBox<String> stateComboBox;
	Coordinate buttonPosition = Coordinate.UNSET;
	private String pageTitle = "";

	/**
	 * Passed to StateUpdateThread.setTargetId; toJson does not store it, nor buttonPosition or
	 * pageTitle.
	 */
	private String targetId = "";

	public PluginVisualsChangeAction() {
		super();
		setProperty("link_ref", "visuals-plugin-state");
	}

	@Override
	public void execute(StringMap stateValues) {

		// A new thread is built on each execution and started only at the end. Each branch tests a
		// different single changeType value, so at most one payload is added, and a type outside 1
		// to 3 starts the thread with none.
		StateUpdateThread stateUpdateThread = new StateUpdateThread(null);
		stateUpdateThread.setTargetId(targetId);

		if (changeType == 1) {
			String pluginValue = (String) StateSystem.getInstance().getState(stateId).getValue();
			// The length check only writes a log entry; a value such as "#80FF0000" has 9
			// characters and passes, while other lengths still reach Colors.parseArgb below.
			if (pluginValue.length() != 9) {
				Logger.getInstance().logError("Plugin System",
						"State does not represent a color value. Use the format #AARRGGBB.");
			}
			Color pluginColor = Colors.parseArgb(pluginValue);

			JSONObject payload = new JSONObject();
			payload.put("type", "updateButtonBackground");
			payload.put("btnX", this.buttonPosition.x);
			payload.put("btnY", this.buttonPosition.y);
			// Start and end carry the same RGB int, so the background is one solid color; getRGB
			// packs alpha into the top byte.
			payload.put("btnBgStart", pluginColor.getRGB());
			payload.put("btnBgEnd", pluginColor.getRGB());
			payload.put("btnTransparency", false);
			payload.put("pageTitle", this.pageTitle);
			stateUpdateThread.addPayload(payload);
		}

		// Icon mode sends the state value unchanged as btnIcon64, with no length or format check.
		if (changeType == 3) {
			String pluginValue = (String) StateSystem.getInstance().getState(stateId).getValue();
			JSONObject payload = new JSONObject();
			payload.put("type", "updateButtonIcon64");
			payload.put("btnX", this.buttonPosition.x);
			payload.put("btnY", this.buttonPosition.y);
			payload.put("btnIcon64", pluginValue);
			payload.put("pageTitle", this.pageTitle);
			stateUpdateThread.addPayload(payload);
		}

		if (changeType == 2) {
			String pluginValue = (String) StateSystem.getInstance().getState(stateId).getValue();

			// Same 9-character check as the background branch; only btnTextColor is sent, with no
			// start/end pair or transparency flag.
			if (pluginValue.length() != 9) {
				Logger.getInstance().logError("Plugin System",
						"State does not represent a color value. Use the format #AARRGGBB.");
			}
			Color pluginColor = Colors.parseArgb(pluginValue);
			JSONObject payload = new JSONObject();
			payload.put("type", "updateTextColor");
			payload.put("btnX", this.buttonPosition.x);
			payload.put("btnY", this.buttonPosition.y);
			payload.put("btnTextColor", pluginColor.getRGB());
			payload.put("pageTitle", this.pageTitle);
			stateUpdateThread.addPayload(payload);
		}

		stateUpdateThread.start();
	}

	@Override
	public String toJsonString() {
		return this.toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "PLUGIN_VISUALS_CHANGE");
		json.put("kIEn", isEnabled());
		json.put("kCT", changeType);
		json.put("kSI", stateId);
		json.put("kSS", stateSelection);
		return json;
	}

	@Override
	public void loadJson(String jsonString) {
		JSONObject json = new JSONObject(jsonString);
		// Each key is optional, so a missing key leaves the field as it was; changeType, for
		// example, stays 1 on a new object.
		if (json.has("kCT")) {
			changeType = json.getInt("kCT");
		}
		if (json.has("kSI")) {
			stateId = json.getString("kSI");
		}
		if (json.has("kSS")) {
			stateSelection = json.getString("kSS");
		}
		if (json.has("kIEn")) {
			setEnabled(json.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		// With getName2 returning empty, this yields "[Change visuals with plug-in state] " with a
		// trailing space.
		return "[" + this.getTitle() + "] " + this.getName2();
	}

	@Override
	public String getTitle() {
		return "Change visuals with plug-in state";
	}

	@Override
	public String getName2() {
		return "";
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.activeScheme.getColor(17);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.activeScheme.getAltColor(17);
	}

	@Override
	public boolean isEdit() {
		return true;
	}

	/**
	 * Updates the change mode that will be used when the action is executed.
	 *
	 * @param changeType 1 for background color, 2 for text color, 3 for icon
	 */
	public void setChangeType(int changeType) {
		this.changeType = changeType;
	}

	/**
	 * Updates the state identifier whose value will be used for the change.
	 *
	 * @param stateId registry key of the plugin state to adopt
	 */
	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	/**
	 * Returns the label currently chosen for the plugin state.
	 *
	 * @return selected state name, possibly empty
	 */
	public String getStateSelection() {
		return stateSelection;
	}

	/**
	 * Stores the state label selected in the UI.
	 *
	 * @param stateSelection state name the user has chosen
	 */
	public void setStateSelection(String stateSelection) {
		this.stateSelection = stateSelection;
	}

	/**
	 * Updates the button that will be modified when the action executes.
	 *
	 * @param buttonPosition grid position of the target button
	 */
	public void setButtonPosition(Coordinate buttonPosition) {
		this.buttonPosition = buttonPosition;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public void setTargetId(String id) {
		this.targetId = id;
	}

	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {
		String colorStr = Colors.fromFxColor(getColor());
		String colorAltStr = Colors.fromFxColor(getAltColor());

		HBox box = new HBox(0);


		Label lab1 = new Label(Messages.getMessage("PluginVisualsChangeAction.prefix"));
		// Radius r rounds the top-left corner and extra the bottom-left, while secondCp rounds the
		// right side, so the four children read as one rounded strip.
		lab1.setStyle(
				"-fx-background-color: " + colorStr + ";" +
						"-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;"
						+
						"-fx-padding: 0 0 0 20;" +
						"-fx-text-fill: #ffffff;");
		box.getChildren().add(lab1);

		StackPane cp = new StackPane();
		cp.setStyle(
				"-fx-background-color: " + colorStr + ";" +
						"	-fx-pref-height: 36px;" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-background-radius: 0 0 0 0;" +
						"-fx-text-fill: #ffffff;");
		typeComboBox = new ComboBox<>();
		typeComboBox.setStyle("-fx-background-color: " + colorAltStr + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		// ColorStateCell paints non-empty entries with colorAltStr and clears text and style for
		// empty ones.
		typeComboBox.setCellFactory(param -> new ColorStateCell(PluginVisualsChangeAction.this, colorAltStr));
		typeComboBox.setOnAction(new TypeChangeHandler(PluginVisualsChangeAction.this));

		// The value is set after the handler is attached, so a value change can run
		// TypeChangeHandler, which maps the label back through typeFromLabel. Types 1, 2 and 3
		// come back unchanged, and any other stored number becomes 3.
		typeComboBox.setValue(labelForType(changeType));
		typeComboBox.getItems().add(Messages.getMessage("PluginVisualsChangeAction.change_type_button_background_solid_color"));
		typeComboBox.getItems().add(Messages.getMessage("PluginVisualsChangeAction.change_type_button_text_color"));
		typeComboBox.getItems().add(Messages.getMessage("PluginVisualsChangeAction.change_type_button_icon"));

		cp.getChildren().add(typeComboBox);

		box.getChildren().add(cp);

		Label lab2 = new Label(Messages.getMessage("PluginVisualsChangeAction.prefix_for_plugin_state"));
		lab2.setStyle("-fx-background-color: " + colorStr + "; -fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		box.getChildren().add(lab2);

		StackPane secondCp = new StackPane();
		secondCp.setStyle(
				"-fx-background-color: " + colorStr + ";" +
						"	-fx-pref-height: 36px;" +
						"-fx-padding: 0 10 0 10;" +
						"-fx-background-radius: 0 10 10 0;" +
						"-fx-text-fill: #ffffff;");
		stateComboBox = new ComboBox<>();
		stateComboBox.setStyle("-fx-background-color: " + colorAltStr + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-text-fill: #ffffff;");
		stateComboBox.setCellFactory(param -> new StateCell(this, colorAltStr));
		stateComboBox.setOnAction(new StateChangeHandler(PluginVisualsChangeAction.this));

		// Items are plugin action names; StateChangeHandler resolves the chosen name back to an id
		// through getActionId.
		stateComboBox.getItems().addAll(PluginManager.getInstance().getActionNames());
		// Setting the saved label can also run StateChangeHandler, which looks the id up again and
		// overwrites stateId.
		stateComboBox.setValue(this.getStateSelection());

		secondCp.getChildren().add(stateComboBox);
		box.getChildren().add(secondCp);

		HBox.setMargin(lab1, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(cp, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(lab2, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(secondCp, new Insets(marginTop, 0, marginBottom, 0));
		return box;
	}

	protected int typeFromLabel(String selection) {
		// The comparison ignores case; any label matching neither the background nor the text
		// message, including the icon label, returns 3.
		if (selection.equalsIgnoreCase(Messages.getMessage("PluginVisualsChangeAction.change_type_button_background_solid_color"))) {
			return 1;
		} else if (selection.equalsIgnoreCase(Messages.getMessage("PluginVisualsChangeAction.change_type_button_text_color"))) {
			return 2;
		} else {
			return 3;
		}
	}

	private String labelForType(int type) {
		// Inverse of typeFromLabel for 1 and 2; every other number, such as 0 or 3, maps to the
		// icon label.
		switch (type) {
			case 1:
				return Messages.getMessage("PluginVisualsChangeAction.change_type_button_background_solid_color");
			case 2:
				return Messages.getMessage("PluginVisualsChangeAction.change_type_button_text_color");
			default:
				return Messages.getMessage("PluginVisualsChangeAction.change_type_button_icon");
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return createControls(w, marginTop, marginBottom, r, extra);
	}

}
