/*
 * Describes a trigger that fires when a named application state takes, or stops having, a chosen
 * value. stateId picks which state is watched, state holds the target value, and notEqual turns
 * "is" into "is not". runAction checks incoming StateChangeEvent contexts against these fields
 * through StateManager. toJson and loadJson save and restore the three fields. buildEditorRow lays
 * out an editable row whose widgets are wired to the package's cell and handler classes, which
 * write user choices back through the setters.
 */
package app.obs.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.event.StateChangeEvent;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class OnStateChangeEvent extends  Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	@Override
	public void execute(StringMap placeHolders) {

	}

	// Returns 1 when the changed state satisfies the configured condition, otherwise 2.
	@Override
	public int runAction(Config context, Page page, int index, int maxRetries, StringMap placeHolders, ClientConnection connection) {
		// Any context that is not a StateChangeEvent skips every check and ends at the final
		// return of 2.
		if (context instanceof StateChangeEvent sc) {
			String combined = sc.getCombined();
			// The event's combined key must equal stateId, ignoring case; an event about any other
			// state gives 2 without asking StateManager.
			if (getStateId().equalsIgnoreCase(combined)) {
				boolean matches = StateManager.getInstance().checkState(combined, getState(), placeHolders);
				// The two operands act as an exclusive-or. With matches=true and notEqual=false
				// the result is 1, with matches=false and notEqual=true it is also 1, and when
				// both are true or both false it is 2.
				if (matches && !isNotEqual() || !matches && isNotEqual()) {
					return 1;
				}
			}
		}
		return 2;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public String getType() {
		return "ON_STATE_CHANGE";
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// loadJson never reads this type key, so only the three setting keys come back on reload.
		obj.put("KEY_TYPE", "ON_STATE_CHANGE");
		obj.put("KEY_STATE", state);
		obj.put("KEY_IS_NOT_EQUAL", notEqual);
		obj.put("KEY_STATE_ID", stateId);
		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonObj = new JSONObject(json);
		// Each key is optional: a missing key keeps the field's current value, by default "" or
		// false. org.json's getString and getBoolean throw if the stored value has the wrong type.
		if (jsonObj.has("KEY_STATE")) {
			state = jsonObj.getString("KEY_STATE");
		}
		if (jsonObj.has("KEY_STATE_ID")) {
			stateId = jsonObj.getString("KEY_STATE_ID");
		}
		if (jsonObj.has("KEY_IS_NOT_EQUAL")) {
			notEqual = jsonObj.getBoolean("KEY_IS_NOT_EQUAL");
		}
	}

	@Override
	public String getLegacyName() {
		// For example, with the default title and state "stopped" this yields "[On state changes
		// to] stopped".
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		// Four known ids map to localized titles. Any other id, including the empty default, falls
		// back to the fixed English text.
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE"))
			return Messages.getMessage("OnStateChangeEvent.on_obs_recording");
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE"))
			return Messages.getMessage("OnStateChangeEvent.on_obs_streaming");
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED"))
			return Messages.getMessage("OnStateChangeEvent.on_obs_scene_change");
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"))
			return Messages.getMessage("OnStateChangeEvent.on_obs_previous_scene_change");
		return "On state changes to";
	}

	@Override
	public String getName2() {
		if (notEqual) {
			// With state "stopped" this returns " IS NOT stopped", keeping the leading space. The
			// null guard below applies only to the plain "is" case.
			return " IS NOT " + state;
		}
		return state == null ? "" : state;
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.activeScheme.getColor(0);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.activeScheme.getAltColor(0);
	}

	@Override
	public boolean isEdit() {
		return true;
	}

	@Override
	public boolean isEvent() {
		return true;
	}

	/**
	 * Target value handed to StateManager.checkState; it starts empty until a setter, loadJson or
	 * an editor handler fills it.
	 */
	private String state = "";

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public boolean isNotEqual() {
		return notEqual;
	}

	public void setNotEqual(boolean notEqual) {
		this.notEqual = notEqual;
	}

	/**
	 * Chooses both which events are tested and which value widget the editor shows; every
	 * comparison ignores case.
	 */
	private String stateId = "";

	public String getStateId() {
		return stateId;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	/**
	 * Package-visible so OperatorChangeHandler and ValueChangeHandler can read the current
	 * selection. Both stay null until buildEditorRow creates them.
	 */
	ComboBox<String> operatorCombo;
	ComboBox<String> valueCombo;

	/**
	 * Created only when stateId names one of the two scene-change states.
	 */
	private DropdownField valuePicker;

	private boolean notEqual = false;

	public HBox buildEditorRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String colorString = Colors.fromFxColor(this.getColor());
		String altColorString = Colors.fromFxColor(this.getAltColor());

		HBox editorLayer = new HBox(0);

		Label titleLabel = new Label(getTitle());
		// The title rounds its top-left corner and the value pane its top-right, so the row's
		// pieces join into one tab shape.
		titleLabel.setStyle("-fx-background-color: " + colorString + ";-fx-background-radius: 10 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		editorLayer.getChildren().add(titleLabel);

		StackPane operatorPane = new StackPane();
		operatorPane.setStyle("-fx-background-color: " + colorString + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");

		operatorCombo = new ComboBox<>();
		operatorCombo.setStyle("-fx-background-color: " + altColorString + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		operatorCombo.setCellFactory(cb -> new OperatorCell(this, altColorString));
		// The handler is attached before setValue, so the initial value can trigger it and write
		// the same notEqual back unchanged.
		operatorCombo.setOnAction(new OperatorChangeHandler(this));
		operatorCombo.setValue(notEqual ? "is not" : "is");
		operatorCombo.getItems().add("is");
		operatorCombo.getItems().add("is not");
		operatorPane.getChildren().add(operatorCombo);
		editorLayer.getChildren().add(operatorPane);

		// Both scene-change ids get the same "scene changed to" label, placed between the operator
		// and the value.
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
			Label sceneChangedLabel = new Label(Messages.getMessage("OnStateChangeEvent.scene_changed_to"));
			sceneChangedLabel.setStyle("-fx-background-color: " + colorString + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
			editorLayer.getChildren().add(sceneChangedLabel);
			HBox.setMargin(sceneChangedLabel, new Insets(marginTop, 0, marginBottom, 0));
		}
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
			Label sceneChangedLabel = new Label(Messages.getMessage("OnStateChangeEvent.scene_changed_to"));
			sceneChangedLabel.setStyle("-fx-background-color: " + colorString + ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
			editorLayer.getChildren().add(sceneChangedLabel);
			HBox.setMargin(sceneChangedLabel, new Insets(marginTop, 0, marginBottom, 0));
		}


		StackPane valuePane = new StackPane();
		valuePane.setStyle("-fx-background-color: " + colorString + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 0 0;-fx-text-fill: #ffffff;");

		// Scene-change states use a DropdownField that opens a separate selector. All other states
		// use a combo box filled from fixed lists in refreshValueOptions.
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED") ||
				stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
			valuePicker = new DropdownField(new PickerClickHandler(this));
			valuePicker.setColors(altColorString, colorString);
			valuePicker.setDisplayText(getState());
			valuePane.getChildren().add(valuePicker);
		} else {
			valueCombo = new ComboBox<>();
			valueCombo.setStyle("-fx-background-color: " + altColorString + ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
			valueCombo.setCellFactory(cb -> new ValueCell(this, altColorString));
			valueCombo.setOnAction(new ValueChangeHandler(this));
			// The value is set before the items are filled, which ComboBox allows.
			// ValueChangeHandler may then store the same state again.
			valueCombo.setValue(getState());
			valuePane.getChildren().add(valueCombo);
		}

		editorLayer.getChildren().add(valuePane);

		HBox.setMargin(titleLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(valuePane, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(operatorPane, new Insets(marginTop, 0, marginBottom, 0));

		refreshValueOptions();

		return editorLayer;
	}

	private void refreshValueOptions() {
		if (valueCombo != null) {
			// The list is cleared first so that building the row again does not duplicate entries.
			// Recording offers six values, including paused and resumed, while streaming offers
			// four.
			valueCombo.getItems().clear();
			if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")) {
				valueCombo.getItems().addAll("starting", "started", "stopping", "stopped", "paused", "resumed");
			} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")) {
				valueCombo.getItems().addAll("starting", "started", "stopping", "stopped");
			} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED")) {
				// Scene names are read from ObsManager each time the options are refreshed, not
				// cached here.
				valueCombo.getItems().addAll(ObsManager.getInstance().getSceneNames());
			} else if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
				valueCombo.getItems().addAll(ObsManager.getInstance().getSceneNames());
			}
		}
	}

	/**
	 * Reached from PickerClickHandler, which exists only on valuePicker, so valuePicker is already
	 * set. The selector's callback stores the chosen scene in state and shows it on the picker.
	 */
	final void openValuePicker() {
		String altColorString = Colors.fromFxColor(ThemeSchemes.activeScheme.getColor(0));
		String colorString = Colors.fromFxColor(ThemeSchemes.activeScheme.getAltColor(0));
		SelectorStage selectorStage = new SelectorStage(400, 200, altColorString, colorString, ObsManager.getInstance().getSceneChoices(), result ->
		{
			setState(result);
			valuePicker.setDisplayText(result);
		}
		);
		// Positions the selector next to valuePicker and makes the main stage its owner before it
		// is shown.
		ThreadUtils.positionStage(selectorStage, 400, 400, valuePicker);
		selectorStage.initOwner(MainStage.instance);
		selectorStage.show();
	}

	/**
	 * Renames a stored scene. For example, with state "Intro", calling it with oldValue "intro"
	 * and newValue "Opening" sets state to "Opening" and returns true. Non-scene states always
	 * return false.
	 */
	public boolean updateStateIfMatches(String oldValue, String newValue) {
		if (stateId.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED") ||
				stateId.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")) {
			if (state.equalsIgnoreCase(oldValue)) {
				state = newValue;
				return true;
			}
		}
		return false;
	}

	public void refreshPicker() {
		// Does nothing if the editor never built a picker, for example for recording or streaming
		// states.
		if (valuePicker != null) {
			valuePicker.setDisplayText(getState());
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildEditorRow(w, marginTop, marginBottom, r, extra);
	}
}
