/*
 * Evaluates a user-written formula and stores the result in a chosen state, and builds the editor
 * row that sets the action up. kS1 holds the target state as JSON and kV holds the formula text.
 * The row writes both values and execute reads them back. At run time placeholders in the formula
 * are filled from the caller's variables, the JEXL evaluator computes the result, and the result
 * goes either into those variables or into the global state system.
 */
package app.actions.state.calculus;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.connection.ConnectionManager;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.utilities.JexlEvaluator;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class AdvancedCalculationAction extends Action2 {
	public static String actionType = "ADVANCED_CALCULATE_STATES_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	// container types this action may be placed in
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}

	/**
	 * Set in createLabelPane and read by the picker callback, so the picker can only work once the
	 * row has been built.
	 */
	private DropdownField stateField = null;

	public AdvancedCalculationAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Advanced Calculations");
		setProperty("kMN", Messages.getMessage("Action.menuitem.advanced_calculation"));
		setProperty("kCI", 17004);
		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "advanced-calculations");

		setValue("kS1", "");
		setValue("kV", "");
	}

	@Override
	public void execute(StringMap variables) {
		if (!ConnectionManager.getInstance().isAuthorized()) {
			Logger.getInstance().logError("Actions",
					"Could not run the State Calculus action, Pro Upgrade is required for custom state actions. If Pro upgrade active, press refresh on your mobile device.");
			return;
		}

		StateDef state = null;
		// kS1 must parse as state JSON; any parse failure logs an error and ends the run before
		// the formula is touched.
		try {
			state = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			Logger.getInstance().logError("Actions",
					"Could not run the State Calculus action, store state is undefined");
			return;
		}

		// A null map is swapped for a fresh one so placeholder resolution and local stores have a
		// map; values stored into it are not seen by the caller.
		if (variables == null) {
			variables = new StringMap();
		}

		String operand = (String) getValue2("kV");
		operand = StateManager.resolvePlaceholders(operand, variables);

		Logger.getInstance().logInfo("Actions", "Advanced Calculation: " + operand);

		Object result = null;

		// Any evaluation error, such as bad formula syntax, is logged with its message and leaves
		// the target state unchanged.
		try {
			result = JexlEvaluator.getInstance().evaluate(operand);
		} catch (Exception ex) {
			Logger.getInstance().logError("Actions",
					"Advanced Calculation failed, please check your formula: " + ex.getMessage());
			return;
		}

		Logger.getInstance().logInfo("Actions", "Result: " + result);

		// Ids containing $local{ are written to the passed variable map and all others to the
		// global state system. The result is stored as text, so a null result becomes the string
		// null.
		if (state.getStateId().contains("$local{")) {
			variables.store(state.getStateId(), "" + result);
		} else
			StateSystem.getInstance().setState(state.getStateId(), "" + result);

	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The row is built once and cached in owner; later calls return the same pane without
		// rereading kS1 or kV.
		if (owner != null) {
			return owner;
		}
		
		StateDef state = null;
		try {
			state = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			// Do nothing if state does not exist
		}

		owner = new FormRow(this);
		String name = "";
		if (state != null)
			name = state.getPrettyName();

		stateField = owner.addChipField(1, name, e -> {
			openStatePicker();
		});
		owner.addLabel(2, " = ");
		owner.addTextInput(3, (String) getValue2("kV"), v -> putValue("kV", (String) v));
		return owner;
	}

	/**
	 * Compares the stored id with the given one, ignoring case. A blank kS1 gives false, while any
	 * exception during parsing or comparison gives true.
	 */
	public boolean getNodes(StateDef state) {
		String ss = null;
		try {
			ss = (String) getValue2("kS1");
			if (ss == null || ss.isBlank())
				return false;
			StateDef s = StateDef.fromJson(ss);
			if (s.getStateId().equalsIgnoreCase(state.getStateId())) {
				return true;
			} else
				return false;
		} catch (Exception ex) {
			return true;
		}
	}

	/**
	 * The picker is coloured from the theme's start and end colours for kColorIndex. A pick
	 * replaces kS1 with the state's JSON, renames the chip and refreshes the link.
	 */
	private void openStatePicker() {
		String fr = Colors
				.fromFxColor(ThemeColors.getStartColor(((Integer) getProperty("kColorIndex")).intValue()));
		String to = Colors
				.fromFxColor(ThemeColors.getEndColor(((Integer) getProperty("kColorIndex")).intValue()));

		ValuePicker workflowPicker = new ValuePicker(400, 400, fr, to, true, result -> {
			this.putValue("kS1", result.getStateDef().toJson().toString());
			String name = result.getStateDef().getPrettyName();
			stateField.setDisplayText(name);
			updateLink(link);
		});

		ThreadUtils.positionWindow(workflowPicker, 400, 400, stateField);
		workflowPicker.initOwner(MainStage.instance);
		workflowPicker.show();
	}

	public StateDef getState() {
		StateDef st = null;
		try {
			st = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			// Do nothing if state does not exist
		}
		return st;
	}

	public void setState(StateDef state) {
		this.putValue("kS1", state.toJson().toString());
	}

	/**
	 * Copies the display name, type and default value from the registered state onto a freshly
	 * parsed copy and writes it back to kS1.
	 */
	public void refreshState() {
		StateDef thisState = getState();
		if (thisState != null) {
			// When no registered state has this id, kS1 is left as it was.
			StateDef foundState = ValueManager.getInstance().getValueById(thisState.getStateId());
			if (foundState != null) {
				thisState.setPrettyName(foundState.getPrettyName());
				thisState.setType(foundState.getType());
				thisState.setDefaultValue(foundState.getDefaultValue());
				setState(thisState);
			}
		}

	}


}
