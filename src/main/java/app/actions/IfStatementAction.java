/*
 * Defines an editor-only "if" action that stores one condition (state id, saved label, comparison,
 * on/off flag, text value and value kind) and does nothing when executed. The condition
 * round-trips through toJson and loadJson and is shown by buildNode as an "IF [state dropdown] IS
 * [value]" row, where the value is a combo box or a text field stacked in one pane. Picking an
 * entry from the menu built by showStateMenu sets the state id and then calls refreshOptions,
 * which fills the combo box or switches to the text field. resolveStateLabel maps ids to labels
 * and toStateId maps labels back, so the two must stay in step with the label checks in
 * refreshOptions.
 */
package app.actions;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.variables.MenuLevel;
import app.core.variables.StateRegistry;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.model4.ChoiceItem;
import app.core.model4.IdItem;
import app.core.state.LocalStates;
import app.core.state.StateDefinition;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.core.ui.DropdownField;
import app.core.ui.FittedContextMenu;
import app.frames.Messages;
import app.obs2.ObsManager;
import app.resource.tree.StreamlabsController;
import app.util.Colors;
import app.util.ThreadUtils;
import app.xsplit.XSplitController;

import java.awt.Color;
import java.awt.MouseInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.util.Callback;

import org.json.JSONObject;

public class IfStatementAction extends Action2
{
	/**
	 * Filled once by the static block below with 0, 1, 4 and 5.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	/**
	 * These translated labels are shown in the dropdown and also matched case-insensitively in
	 * refreshOptions and toStateId, so the displayed text acts as a key; if two labels resolved to
	 * the same text, the first matching branch would win.
	 */
	public static final String STATE_SELF_LABEL = Messages.getMessage("States.this_button_state");
	public static final String SLOBS_SCENE_CHANGED_LABEL = Messages.getMessage("SlobsStates.if_statement_option_scene_changed");
	public static final String SLOBS_SCENE_COLLECTION_CHANGED_LABEL = Messages.getMessage("SlobsStates.if_statement_option_scene_collection_changed");
	public static final String XSPLIT_SCENE_CHANGED_LABEL = Messages.getMessage("XsplitStates.if_statement_option_scene_changed");
	public static final String OBS_RECORDING_STATE_LABEL = Messages.getMessage("ObsStates.if_statement_option_recording_state");
	public static final String OBS_STREAMING_STATE_LABEL = Messages.getMessage("ObsStates.if_statement_option_streaming_state");
	public static final String OBS_SCENE_CHANGED_LABEL = Messages.getMessage("ObsStates.if_statement_option_scene_changed_to");
	public static final String OBS_PREVIOUS_SCENE_CHANGED_LABEL = Messages.getMessage("ObsStates.if_statement_option_pevious_scene_changed_to");

	@Override
	public void dispose()
	{
		// Listeners are removed before the field is dropped so that later text or visibility
		// changes on the old node stop writing into this action; nulling container makes the next
		// buildNode build a fresh row instead of returning the cached one.
		if (valueTextField != null)
		{
			valueTextField.textProperty().removeListener(textListener);
			valueTextField.visibleProperty().removeListener(visibleListener);
			valueTextField = null;
		}
		if (valueComboBox != null)
		{
			valueComboBox.setCellFactory(null);
			valueComboBox.getItems().clear();
			valueComboBox = null;
		}
		if (container != null)
		{
			container.getChildren().clear();
			container = null;
		}
	}

	static // Actions this works in
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	ComboBox<Object> valueComboBox;
	private TextField valueTextField;
	private HBox container;
	/**
	 * Stored id: "self", one of the STATE_ID_ON_* constants, a key containing "$local{", or the id
	 * of a StateSystem state; it stays "" until a state is picked or loaded.
	 */
	private String	stateName = "";
	/**
	 * Label saved alongside the id; resolveStateLabel falls back to it when no StateSystem state
	 * has the stored id.
	 */
	private String	displayName = "";
	/**
	 * getTitle renders "=" as "is" and any other value as "is not".
	 */
	private String	comparison = "=";
	/**
	 * Set to true only when the combo box value equals "On"; getTitle and resolveValue use it only
	 * for the "self" state.
	 */
	private boolean	trueFalse = false;
	/**
	 * Holds either the chosen text or, for a ChoiceItem, its id as a decimal string, which
	 * resolveValue turns back into a label.
	 */
	private String	stringValue = "";
	/**
	 * Recomputed by getValueKind (0 or 1) whenever the value or its visibility changes, and set to
	 * 1 directly when a local state is picked.
	 */
	private int		valueType = 0;

	private DropdownField stateSelector;

	/**
	 * isShown hides the action while this is positive.
	 */
	private int disableCount = 0;

	/**
	 * Fires on programmatic setText calls as well as typing, so buildNode and the menu handlers
	 * that clear the field also pass through here.
	 */
	private ChangeListener<String> textListener = (obv, oldText, newText) ->
	{
		if (!oldText.equals(newText))
		{
			setStringValue(valueTextField.getText());
			setValueType(getValueKind(getStateName()));
			// The caret is moved to the end only for changes made while the field is not focused.
			if (!valueTextField.isFocused())
			{
				ThreadUtils.moveCaretToEnd(valueTextField);
			}
		}
	};

	/**
	 * Runs each time refreshOptions or buildNode shows or hides the text field, keeping valueType
	 * tied to the current stateName.
	 */
	private ChangeListener<Boolean> visibleListener = (obv, oldValue, newValue) ->
	{
		setValueType(getValueKind(getStateName()));
	};

	public IfStatementAction()
	{
		super();

		// Only stores the property; nothing else in this class reads it back.
		setProperty("link_ref", "logic_if_default");
	}

	/**
	 * Empty on purpose in this class: the action only carries condition data through its getters
	 * and JSON.
	 */
	@Override
	public void execute(StringMap ctx)
	{
	}

	@Override
	public String toJsonString()
	{
		return toJson().toString();
	}

	@Override
	public JSONObject toJson()
	{
		// "kIEn" holds the enabled flag; the other keys map one-to-one to the condition fields.
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "LOGIC_IF_ACTION");
		json.put("kIEn", isEnabled());
		json.put("KEY_STATE_NAME", stateName);
		json.put("KEY_STATE_DISPLAY_NAME", displayName);
		json.put("KEY_STATE_COMPARISON", comparison);
		json.put("KEY_STATE_TRUEFALSE", trueFalse);
		json.put("KEY_STATE_STRING_VALUE", stringValue);
		json.put("KEY_STATE_VALUE_TYPE", valueType);

		return json;
	}

	@Override
	public void loadJson(String json)
	{
		// Each key is read only if present, so a missing key keeps the field's current value; for
		// example {"KEY_STATE_NAME":"self","KEY_STATE_TRUEFALSE":true} changes just those two
		// fields.
		JSONObject obj = new JSONObject(json);
		if (obj.has("KEY_STATE_NAME"))
		{
			stateName = obj.getString("KEY_STATE_NAME");
		}
		if (obj.has("KEY_STATE_DISPLAY_NAME"))
		{
			displayName = obj.getString("KEY_STATE_DISPLAY_NAME");
		}
		if (obj.has("KEY_STATE_COMPARISON"))
		{
			comparison = obj.getString("KEY_STATE_COMPARISON");
		}
		if (obj.has("KEY_STATE_TRUEFALSE"))
		{
			trueFalse = obj.getBoolean("KEY_STATE_TRUEFALSE");
		}
		if (obj.has("KEY_STATE_STRING_VALUE"))
		{
			stringValue = obj.getString("KEY_STATE_STRING_VALUE");
		}
		if (obj.has("KEY_STATE_VALUE_TYPE"))
		{
			valueType = obj.getInt("KEY_STATE_VALUE_TYPE");
		}
		if (obj.has("kIEn"))
		{
			// The key is present here, so the default of true only applies when its value is not a
			// boolean.
			setEnabled(obj.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName()
	{
		return "[ IF STATEMENT ] " + getTitle();
	}

	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}

	public String getStateName()
	{
		return stateName;
	}

	@Override
	public String getTitle()
	{
		// Example: stateName "self", trueFalse true and comparison "=" give "IF " + the self label
		// + " is " + " ON", which has two spaces before ON because text already starts with one;
		// other states print the raw stringValue, such as a stored item id.
		String state = resolveStateLabel();
		String text = " " + stringValue;
		String cmp = comparison.equalsIgnoreCase("=") ? "is" : "is not";
		if (stateName.equalsIgnoreCase("self"))
		{
			text = trueFalse ? " ON" : " OFF";
		}
		return "IF " + state + " " + cmp + " " + text;
	}

	/**
	 * Turns the stored value into what the editor shows: "self" becomes "On" or "Off", and for a
	 * local state with items (or, if it has none, lists) a numeric value is matched by id, e.g.
	 * "3" with an item whose id is 3 returns that item's name. A non-numeric value or an id with
	 * no match keeps the raw text.
	 */
	private String resolveValue()
	{
		String value = stringValue;

		if (stateName.equalsIgnoreCase("self"))
		{
			value = trueFalse ? "On" : "Off";
		}

		if (stateName.startsWith("$local{"))
		{
			StateDefinition state = LocalStates.getInstance().getStateByKey(stateName);
			if (state != null)
			{
				if (state.items.size() > 0)
				{
					try
					{
						int num = Integer.parseInt(stringValue);
						for (IdItem item : state.items)
						{
							if (item.getId() == num)
							{
								return item.getName();
							}
						}
					}
					catch (Exception e)
					{
						// not a number, keep the raw value
					}
				}
				else if (state.lists.size() > 0)
				{
					try
					{
						int num = Integer.parseInt(stringValue);
						for (ChoiceItem item : state.lists)
						{
							if (item.getId() == num)
							{
								return item.getLabel();
							}
						}
					}
					catch (Exception e)
					{
						// not a number, keep the raw value
					}
				}
			}
		}

		return value;
	}

	/**
	 * Maps the stored id to a display label, case-insensitively: fixed ids first, then any id
	 * containing "$local{" to the local state's name, then StateSystem states by id.
	 */
	private String resolveStateLabel()
	{
		String state = "";
		if (stateName.equalsIgnoreCase("self"))
		{
			state = STATE_SELF_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED"))
		{
			state = SLOBS_SCENE_CHANGED_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED"))
		{
			state = SLOBS_SCENE_COLLECTION_CHANGED_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED"))
		{
			state = XSPLIT_SCENE_CHANGED_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED"))
		{
			state = OBS_SCENE_CHANGED_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED"))
		{
			state = OBS_PREVIOUS_SCENE_CHANGED_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE"))
		{
			state = OBS_RECORDING_STATE_LABEL;
		}
		else if (stateName.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE"))
		{
			state = OBS_STREAMING_STATE_LABEL;
		}
		else
		{
			if (stateName.contains("$local{"))
			{
				state = LocalStates.getInstance().getStateByKey(stateName).name;
			}
			else
			{
				// This loop has no break, so if several states share the id the last one's name is
				// used.
				for (StateHolder si : StateSystem.getInstance().getAllStates())
				{
					if (si.getState().id.equalsIgnoreCase(stateName))
					{
						state = si.getState().name;
					}
				}
				// A blank result, such as for an id no longer registered, shows the label saved
				// when the state was picked.
				if (state.isBlank())
				{
					state = displayName;
				}
			}
		}
		return state;
	}

	public HBox buildNode(int w, int marginTop, int marginBottom, int r, int extra)
	{
		String colorStr = Colors.fromFxColor(getColor());
		String altColorStr = Colors.fromFxColor(getAltColor());

		// The row is built once and reused; colors are read from the theme on each call but only
		// applied on the first build.
		if (container != null)
		{
			return container;
		}

		container = new HBox(0);

		Label labelA = new Label("IF");
		// CSS radius order is top-left, top-right, bottom-right, bottom-left, so r rounds the
		// top-left corner and extra the bottom-left, e.g. r=10, extra=0 rounds only the top-left.
		labelA.setStyle("-fx-background-color: " + colorStr
				+ ";-fx-background-radius: " + r + " 0 0 " + extra
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		container.getChildren().add(labelA);

		StackPane holderC = new StackPane();
		holderC.setStyle("-fx-background-color: " + colorStr
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");

		stateSelector = new DropdownField((e) -> showStateMenu());
		stateSelector.setColors(altColorStr, colorStr);
		stateSelector.setDisplayText(resolveStateLabel());
		// Deferred so the dropdown is sized after the label text has been laid out.
		Platform.runLater(() -> stateSelector.fitWidth());
		holderC.getChildren().add(stateSelector);

		container.getChildren().add(holderC);

		Label labelEq = new Label("IS");
		labelEq.setStyle("-fx-background-color: " + colorStr
				+ ";-fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		container.getChildren().add(labelEq);

		StackPane holderE = new StackPane();
		holderE.setStyle("-fx-background-color: " + colorStr
				+ ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		valueComboBox = new ComboBox<>();
		valueComboBox.setStyle("-fx-background-color: " + altColorStr
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");

		// Strings are shown as they are and ChoiceItem entries by their label, each on the
		// alternate color.
		valueComboBox.setCellFactory(new Callback<ListView<Object>, ListCell<Object>>()
		{
			@Override
			public ListCell<Object> call(ListView<Object> param)
			{
				return new ListCell<>()
				{
					@Override
					protected void updateItem(Object item, boolean empty)
					{
						super.updateItem(item, empty);

						if (empty || item == null)
						{
							setText(null);
							setStyle(null);
						}
						else
						{
							if (item instanceof String)
							{
								setText((String) item);
							}
							else if (item instanceof ChoiceItem)
							{
								setText(((ChoiceItem) item).getLabel());
							}
							setStyle("-fx-background-color: " + altColorStr + ";");
						}
					}
				};
			}
		});

		valueComboBox.setOnAction(new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent e)
			{
				// A null value turns the flag off and leaves stringValue as it was; values of any
				// other type also leave stringValue unchanged.
				if (valueComboBox == null || valueComboBox.getValue() == null)
				{
					setTrueFalse(false);
				}
				else
				{
					setTrueFalse(valueComboBox.getValue().equals("On"));
					Object o = valueComboBox.getValue();
					if (o instanceof String)
					{
						setStringValue((String) o);
					}
					else if (o instanceof ChoiceItem)
					{
						// The id is stored rather than the label, e.g. a ChoiceItem with id 7
						// labelled "High" stores "7", which resolveValue later maps back to
						// "High".
						setStringValue("" + ((ChoiceItem) o).getId());
					}
				}
				setValueType(getValueKind(getStateName()));
			}
		});

		String storedValue = stringValue;
		// The combo box shows the resolved label, such as an item name for a stored id.
		valueComboBox.setValue(resolveValue());

		holderE.getChildren().add(valueComboBox);

		valueTextField = new TextField();
		valueTextField.setStyle("-fx-background-color: " + altColorStr
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");
		valueTextField.textProperty().addListener(textListener);
		valueTextField.visibleProperty().addListener(visibleListener);
		// Setting the text fires textListener, which rewrites stringValue with the resolved label;
		// the stored value is put back afterwards so an item id such as "3" is kept.
		valueTextField.setText(resolveValue());
		setStringValue(storedValue);
		// Hidden by default; the change from the default visible state fires visibleListener, and
		// refreshOptions at the end decides which control is actually shown.
		valueTextField.setVisible(false);

		// Deferred until after the field is attached and laid out.
		Platform.runLater(() -> ThreadUtils.moveCaretToEnd(valueTextField));

		holderE.getChildren().add(valueTextField);

		container.getChildren().add(holderE);

		HBox.setMargin(labelEq, new javafx.geometry.Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(labelA, new javafx.geometry.Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(holderC, new javafx.geometry.Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(holderE, new javafx.geometry.Insets(marginTop, 0, marginBottom, 0));

		// Must run last because it needs the dropdown, combo box and text field to exist; false
		// keeps the value that was just restored instead of blanking it.
		refreshOptions(false);

		return container;
	}

	protected void clearValue() // done when changing states
	{
		// Only the text value is reset; trueFalse is left as it was.
		stringValue = "";
	}

	protected void syncStateNameFromSelector() // done when changing states
	{
		// Maps the dropdown's label back to an id through toStateId, which only knows fixed labels
		// and StateSystem names; local states set their token directly instead.
		stateName = toStateId(stateSelector.getDisplay().getText());
	}

	@Override
	public String getName2()
	{
		return stringValue;
	}

	@Override
	public Color getColor()
	{
		// Both colors come from slot 0 of the active theme scheme.
		return ThemeSchemes.activeScheme.getColor(0);
	}

	@Override
	public Color getAltColor()
	{
		return ThemeSchemes.activeScheme.getAltColor(0);
	}

	@Override
	public boolean isEdit()
	{
		return false;
	}

	public void setComparison(String comparison)
	{
		this.comparison = comparison;
	}

	public boolean isTrueFalse()
	{
		return trueFalse;
	}

	public void setTrueFalse(boolean val)
	{
		trueFalse = val;
	}

	public String getComparison()
	{
		return comparison;
	}

	public String getStringValue()
	{
		return stringValue;
	}

	public void setStringValue(String value)
	{
		stringValue = value;
	}

	public int getValueType()
	{
		return valueType;
	}

	public void setValueType(int value)
	{
		valueType = value;
	}

	protected void refreshOptions(boolean refreshList) // done when changing states
	{
		// Every call starts from an empty combo box shown and the text field hidden; each
		// visibility change also fires visibleListener.
		valueComboBox.getItems().clear();
		valueTextField.setVisible(false);
		valueComboBox.setVisible(true);

		// Branches on the label in the dropdown, not on stateName, except for local states, which
		// are found by stateName.
		String selected = stateSelector.getDisplay().getText();

		if (refreshList)
		{
			// Picking a new state blanks the current selection; the initial build passes false to
			// keep it.
			valueComboBox.setValue("");
		}

		if (selected.equalsIgnoreCase(STATE_SELF_LABEL))
		{
			valueComboBox.getItems().add("On");
			valueComboBox.getItems().add("Off");
		}
		else if (selected.equalsIgnoreCase(SLOBS_SCENE_CHANGED_LABEL))
		{
			valueComboBox.getItems().addAll(StreamlabsController.getInstance().getSceneNames());
		}
		else if (selected.equalsIgnoreCase(SLOBS_SCENE_COLLECTION_CHANGED_LABEL))
		{
			valueComboBox.getItems().addAll(StreamlabsController.getInstance().getCollectionNames());
		}
		else if (selected.equalsIgnoreCase(XSPLIT_SCENE_CHANGED_LABEL))
		{
			valueComboBox.getItems().addAll(XSplitController.getInstance().getSceneNames());
		}
		else if (selected.equalsIgnoreCase(OBS_RECORDING_STATE_LABEL))
		{
			valueComboBox.getItems().addAll("starting", "started", "stopping", "stopped", "paused", "resumed");
		}
		else if (selected.equalsIgnoreCase(OBS_STREAMING_STATE_LABEL))
		{
			valueComboBox.getItems().addAll("starting", "started", "stopping", "stopped");
		}
		else if (selected.equalsIgnoreCase(OBS_SCENE_CHANGED_LABEL))
		{
			valueComboBox.getItems().addAll(ObsManager.getInstance().getSceneNames());
		}
		else if (selected.equalsIgnoreCase(OBS_PREVIOUS_SCENE_CHANGED_LABEL))
		{
			// The current-scene and previous-scene options both list the same scene names.
			valueComboBox.getItems().addAll(ObsManager.getInstance().getSceneNames());
		}
		else
		{
			boolean found = false;
			if (!getStateName().contains("$local{"))
			{
				for (StateHolder si : StateSystem.getInstance().getAllStates())
				{
					// Type 1 states take free text; any other type offers its options in the combo
					// box.
					if (si.getState().name.equalsIgnoreCase(stateSelector.getDisplay().getText()))
					{
						// type 1 is entered as free text
						if (si.getState().type == 1)
						{
							found = true;
							valueComboBox.setVisible(false);
							valueTextField.setVisible(true);
						}
						else
						{
							found = true;
							valueTextField.setVisible(false);
							valueComboBox.getItems().addAll(si.getState().options);
							valueComboBox.setVisible(true);
						}
						break;
					}
				}
			}
			else
			{
				StateDefinition ls = LocalStates.getInstance().getStateByKey(getStateName());
				found = true;
				if (ls.type == 1)
				{
					valueComboBox.setVisible(false);
					valueTextField.setVisible(true);
				}
				else
				{
					valueTextField.setVisible(false);

					// Local choices come from items if any, else lists, else plain options, the
					// same priority resolveValue uses.
					if (ls.items.size() > 0)
					{
						valueComboBox.getItems().addAll(ls.items);
					}
					else if (ls.lists.size() > 0)
					{
						valueComboBox.getItems().addAll(ls.lists);
					}
					else
					{
						valueComboBox.getItems().addAll(ls.options);
					}
					valueComboBox.setVisible(true);
				}
			}

			// A label that matches no StateSystem state, such as an empty one, falls back to free
			// text.
			if (!found)
			{
				valueComboBox.setVisible(false);
				valueTextField.setVisible(true);
			}
		}
	}

	/**
	 * Inverse of resolveStateLabel for the fixed labels, e.g. the OBS streaming label gives
	 * "STATE_ID_ON_OBS_STREAMING_STATE"; for other names the first StateSystem state with that
	 * name wins, and an unmatched label, including a local state's label, gives "".
	 */
	protected String toStateId(String selected) // done when changing states targeting a state
	{
		String ident = "";
		if (selected.equalsIgnoreCase(STATE_SELF_LABEL))
		{
			ident = "self";
		}
		else if (selected.equalsIgnoreCase(SLOBS_SCENE_CHANGED_LABEL))
		{
			ident = "STATE_ID_ON_SLOBS_SCENE_CHANGED";
		}
		else if (selected.equalsIgnoreCase(SLOBS_SCENE_COLLECTION_CHANGED_LABEL))
		{
			ident = "STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED";
		}
		else if (selected.equalsIgnoreCase(XSPLIT_SCENE_CHANGED_LABEL))
		{
			ident = "STATE_ID_ON_XSPLIT_SCENE_CHANGED";
		}
		else if (selected.equalsIgnoreCase(OBS_RECORDING_STATE_LABEL))
		{
			ident = "STATE_ID_ON_OBS_RECORDING_STATE";
		}
		else if (selected.equalsIgnoreCase(OBS_STREAMING_STATE_LABEL))
		{
			ident = "STATE_ID_ON_OBS_STREAMING_STATE";
		}
		else if (selected.equalsIgnoreCase(OBS_SCENE_CHANGED_LABEL))
		{
			ident = "STATE_ID_ON_OBS_SCENE_CHANGED";
		}
		else if (selected.equalsIgnoreCase(OBS_PREVIOUS_SCENE_CHANGED_LABEL))
		{
			ident = "STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED";
		}
		else
		{
			for (StateHolder si : StateSystem.getInstance().getAllStates())
			{
				if (si.getState().name.equalsIgnoreCase(selected))
				{
					ident = si.getState().id;
					break;
				}
			}
		}
		return ident;
	}

	/**
	 * Returns 1 for the seven fixed scene and recording ids, any id known to StateSystem and any
	 * string containing "$local{"; "self", "" and unknown ids give 0.
	 */
	final int getValueKind(String str) // done when changing states or when value is changed
	{
		int type = 0;
		if (str.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_CHANGED")
				|| str.equalsIgnoreCase("STATE_ID_ON_SLOBS_SCENE_COLLECTION_CHANGED")
				|| str.equalsIgnoreCase("STATE_ID_ON_XSPLIT_SCENE_CHANGED")
				|| str.equalsIgnoreCase("STATE_ID_ON_OBS_RECORDING_STATE")
				|| str.equalsIgnoreCase("STATE_ID_ON_OBS_STREAMING_STATE")
				|| str.equalsIgnoreCase("STATE_ID_ON_OBS_PREVIOUS_SCENE_CHANGED")
				|| str.equalsIgnoreCase("STATE_ID_ON_OBS_SCENE_CHANGED"))
		{
			type = 1;
		}
		else
		{
			for (StateHolder si : StateSystem.getInstance().getAllStates())
			{
				if (si.getState().id.equalsIgnoreCase(str))
				{
					type = 1;
					break;
				}
			}
			if (str.contains("$local{"))
			{
				type = 1;
			}
		}
		return type;
	}

	@Override
	public boolean isShown()
	{
		// A positive disableCount hides the action regardless of the superclass result.
		if (disableCount > 0)
		{
			return false;
		}
		return super.isShown();
	}

	private void showStateMenu()
	{
		// A fresh menu is built on each open, so it reflects states added or removed since the
		// last one.
		var menu = new FittedContextMenu();
		menu.setMaxHeight(500);

		MenuItem label = new MenuItem();
		label.setText("IF");
		label.setDisable(true);
		menu.getItems().add(label);

		menu.getItems().add(createStateItem(STATE_SELF_LABEL));
		menu.getItems().add(buildLocalMenu());
		menu.getItems().add(buildObsMenu());

		menu.getItems().add(buildStreamlabsMenu());
		menu.getItems().add(buildXsplitMenu());
		menu.getItems().add(buildTwitchMenu());
		menu.getItems().add(buildValuesMenu());
		menu.getItems().add(buildOtherMenu());

		// Opens at the pointer, shifted left by the dropdown's current width.
		menu.show(stateSelector.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x - stateSelector.getDisplay().getWidth(), MouseInfo.getPointerInfo().getLocation().y);
	}

	private Menu buildTwitchMenu()
	{
		Menu subTree = new Menu("Twitch");

		var states = new ArrayList<String>();
		for (var st : StateSystem.getInstance().getGeneralStates())
		{
			states.add(st.getState().name);
		}

		// Natural String order is case-sensitive, so "Zebra" sorts before "apple" here, unlike the
		// Values menu.
		Collections.sort(states);

		for (var name : states)
		{
			subTree.getItems().add(createStateItem(name));
		}

		return subTree;
	}

	private MenuItem buildLocalMenu()
	{
		// The level object is handed to populateMenu for every subgroup; a subgroup is only added
		// when populateMenu returns true.
		MenuLevel dest = new MenuLevel(2);
		Menu subTree = new Menu(Messages.getMessage("LocalStates.menu_group_name"));

		for (var group : StateRegistry.getInstance().getLocalGroup().getSubgroups())
		{
			var sub = new Menu(group.getName());
			if (group.populateMenu(sub, (state) ->
			{
				stateSelector.getDisplay().setText(state.getLabel());
				stateSelector.fitWidth();
				// The token is stored directly because toStateId cannot map a local label; it is
				// set before refreshOptions, whose local branch reads getStateName. Unlike
				// createStateItem, displayName is left unchanged.
				setStateName(state.getToken());
				setValueType(1);
				refreshOptions(true);
				clearValue();
				valueTextField.clear();
			}, dest))
			{
				subTree.getItems().add(sub);
			}
		}

		return subTree;
	}

	/**
	 * Returns the first direct submenu whose text matches case-insensitively, or null, so
	 * buildOtherMenu creates each plugin submenu only once.
	 */
	private Menu findSubMenu(Menu parent, String label)
	{
		for (var item : parent.getItems())
		{
			if (item instanceof Menu && item.getText().equalsIgnoreCase(label))
			{
				return (Menu) item;
			}
		}
		return null;
	}

	private void addStateItem(Menu sub, StateHolder state)
	{
		// States with a group go into a submenu of that name, which is created on first use; the
		// search keeps the last matching submenu.
		var groupLabel = state.getState().getGroup();
		if (!groupLabel.isBlank())
		{
			Menu groupSub = null;
			for (var item : sub.getItems())
			{
				if (item instanceof Menu && item.getText().equalsIgnoreCase(groupLabel))
				{
					groupSub = (Menu) item;
				}
			}
			if (groupSub == null)
			{
				groupSub = new Menu(groupLabel);
				sub.getItems().add(groupSub);
			}
			groupSub.getItems().add(createStateItem(state.getState().name));
		}
		else
		{
			// Ungrouped unknown states are logged and left out; grouped ones are added whatever
			// their status.
			if (state.getState().isUnknown())
			{
				Logger.getInstance().logError("State System", "Unknown State found: " + state.getState().toString());
			}
			else
			{
				sub.getItems().add(createStateItem(state.getState().name));
			}
		}
	}

	private Menu buildOtherMenu()
	{
		Menu subTree = new Menu("Other States");

		// States with a plugin name are nested under a submenu for that plugin; the rest go
		// directly under "Other States".
		for (var state : StateSystem.getInstance().getVisibleStates())
		{
			if (!state.getState().plugin.isBlank())
			{
				var pluginSub = findSubMenu(subTree, state.getState().plugin);
				if (pluginSub == null)
				{
					pluginSub = new Menu(state.getState().plugin);
					subTree.getItems().add(pluginSub);
				}

				addStateItem(pluginSub, state);
			}
			else
			{
				addStateItem(subTree, state);
			}
		}

		sortSubMenus(subTree);

		return subTree;
	}

	/**
	 * Sorts depth-first, then orders this level case-insensitively by text, so submenus and plain
	 * items are mixed by name.
	 */
	private void sortSubMenus(Menu menu)
	{
		for (var sub : menu.getItems())
		{
			if (sub instanceof Menu)
			{
				sortSubMenus((Menu) sub);
			}
		}

		menu.getItems().sort(new Comparator<MenuItem>()
		{
			@Override
			public int compare(MenuItem first, MenuItem second)
			{
				return first.getText().compareToIgnoreCase(second.getText());
			}
		});
	}

	private Menu buildValuesMenu()
	{
		Menu subTree = new Menu("Values");

		var states = new ArrayList<String>();
		for (var st : StateSystem.getInstance().getPluginStates())
		{
			states.add(st.getState().name);
		}

		// Case-insensitive here, so "apple" comes before "Zebra".
		Collections.sort(states, String.CASE_INSENSITIVE_ORDER);

		for (var name : states)
		{
			subTree.getItems().add(createStateItem(name));
		}

		return subTree;
	}

	private Menu buildXsplitMenu()
	{
		Menu subTree = new Menu("XSplit");

		// The scene-changed entry always stays first; only the states after it are sorted.
		subTree.getItems().add(createStateItem(XSPLIT_SCENE_CHANGED_LABEL));

		var states = new ArrayList<String>();
		for (var st : StateSystem.getInstance().getXsplitStates())
		{
			states.add(st.getState().name);
		}

		Collections.sort(states);

		for (var name : states)
		{
			subTree.getItems().add(createStateItem(name));
		}

		return subTree;
	}

	private Menu buildStreamlabsMenu()
	{
		Menu subTree = new Menu("Streamlabs Desktop");

		var states = new ArrayList<String>();
		for (var st : StateSystem.getInstance().getSlobsStates())
		{
			states.add(st.getState().name);
		}

		// These two fixed entries are sorted in with the other Streamlabs states.
		states.add(SLOBS_SCENE_COLLECTION_CHANGED_LABEL);
		states.add(SLOBS_SCENE_CHANGED_LABEL);

		Collections.sort(states);

		for (var name : states)
		{
			subTree.getItems().add(createStateItem(name));
		}

		return subTree;
	}

	private Menu buildObsMenu()
	{
		Menu subTree = new Menu("OBS");

		var states = new ArrayList<String>();
		for (var st : StateSystem.getInstance().getObsStates())
		{
			// Unknown states are logged at info level and left out of the menu.
			if (st.getState().isUnknown())
			{
				Logger.getInstance().logInfo("State System", "Internal state not listed: " + st.getState().toString());
			}
			else
			{
				states.add(st.getState().name);
			}
		}

		states.add(OBS_RECORDING_STATE_LABEL);
		states.add(OBS_STREAMING_STATE_LABEL);
		states.add(OBS_SCENE_CHANGED_LABEL);
		states.add(OBS_PREVIOUS_SCENE_CHANGED_LABEL);

		Collections.sort(states);

		for (var name : states)
		{
			subTree.getItems().add(createStateItem(name));
		}

		return subTree;
	}

	private MenuItem createStateItem(String name)
	{
		var menuItem = new MenuItem();
		menuItem.setText(name);
		// Turned off so an underscore in a state name is shown literally instead of marking a
		// mnemonic.
		menuItem.setMnemonicParsing(false);
		menuItem.setOnAction(e ->
		{
			// The display text is set first because syncStateNameFromSelector and refreshOptions
			// both read it; displayName is saved so resolveStateLabel can fall back to it, and
			// clearing the text field also fires textListener.
			stateSelector.getDisplay().setText(name);
			stateSelector.fitWidth();
			syncStateNameFromSelector();
			displayName = name;
			setValueType(getValueKind(getStateName()));
			refreshOptions(true);
			clearValue();
			valueTextField.clear();
		});
		return menuItem;
	}

	@Override
	public javafx.scene.Node getToolbarNode()
	{
		return new ActionToolbar(this)
			.addEnableToggle()
			.addDocsButton()
			.getContainer();
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		// Delegates to buildNode, so repeated calls return the same cached row until dispose is
		// called.
		return buildNode(w, marginTop, marginBottom, r, extra);
	}
}
