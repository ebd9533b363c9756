/*
 * Applies one of five operations to two operands and stores the result in a chosen state, and
 * builds the editor row that configures it. kS1 holds the target state as JSON, kS2 and kV hold
 * the left and right operands, and kC holds the operation code. The row writes all four values and
 * execute reads them. execute fills in placeholders and then tries whole-number math, then decimal
 * math, then a text fallback, stopping at the first that applies. The target id decides whether
 * the result goes into the run's variables or into the global state system.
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
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.customstate.ui.ValuePicker;
import app.frames.Messages;
import app.main.MainStage;
import app.util.Colors;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;
import javafx.util.Pair;

public class CalculateStatesAction extends Action2{
	public static String actionType = "CALCULATE_STATES_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	// container types this action may be placed in
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(5);
	}
	
	/**
	 * Chip showing the target state's name; openStatePicker positions its window beside it and
	 * updates its text.
	 */
	private DropdownField stateField=null;

	public CalculateStatesAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Calculate and Store States");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_calculus_custom_state"));
		setProperty("kCI", 17004);
		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref","state-number-calculation");

		setValue("kS1", "");
		setValue("kS2", "");
		// kC starts at 1, so a new action adds its operands.
		setValue("kC", 1);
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
		try {
			state = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			Logger.getInstance().logError("Actions",
					"Could not run the State Calculus action, store state is undefined");
			return;
		}
		
		if (variables == null) {
			variables = new StringMap();
		}

		String op1 = (String) getValue2("kS2");
		String op2 = (String) getValue2("kV");

		// If either operand is null, nothing is computed, stored or logged.
		if (op1 != null && op2 != null) {
			// replace placeholders with variables if any
			op1 = StateManager.resolvePlaceholders(op1, variables);
			op2 = StateManager.resolvePlaceholders(op2, variables);

			boolean isOpIntegers = false;
			// try to parse the op1 and op2 as integers and if they are integers, store
			// the calculation of the two integers to the store state
			int i1 = 0;
			int i2 = 0;
			// Both operands must parse as int to take this path. If only op1 parses, isOpIntegers
			// stays false and the decimal path runs instead, so 5 and 2.5 fall through and give
			// 7.5.
			try {
				i1 = Integer.parseInt(op1);
				i2 = Integer.parseInt(op2);
				isOpIntegers = true;
			} catch (Exception ex) {

			}
			if (isOpIntegers) {
				int r = 0;
				// Uses Java int arithmetic: results beyond int range wrap, and division truncates
				// toward zero, so 7 and 2 with code 4 store 3. Any code other than 1, 2, 3 or 5
				// divides, the same fallback operationPair shows. A zero divisor for division or
				// modulo logs an error and stores nothing.
				switch (((Integer) getValue2("kC")).intValue()) {
				case 1:
					// Add
					r = i1 + i2;
					break;
				case 2:
					// Substract
					r = i1 - i2;
					break;
				case 3:
					// Multiply
					r = i1 * i2;
					break;
				default:
					// divide
					if (i2 != 0) {
						r = i1 / i2;
					} else {
						Logger.getInstance().logError("Actions",
								"Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					break;
				case 5:
					// modulo
					if (i2 != 0) {
						r = i1 % i2;
					} else {
						Logger.getInstance().logError("Actions",
								"Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					break;
				}
				if (state.getStateId().contains("$local{")) {
					variables.store(state.getStateId(), "" + r);
				} else
					StateSystem.getInstance().setState(state.getStateId(), "" + r);

				Logger.getInstance().logInfo("State System", "Calculate result: " + r);
				return;
			}

			boolean isOpDoubles = false;
			// try to parse the op1 and op2 as decimals and if they are decimals, store the
			// calculation of the two numbers to the store state
			BigDecimal d1 = new BigDecimal(0.0);
			BigDecimal d2 = new BigDecimal(0.0);
			// BigDecimal parses the decimal text exactly, so 0.1 and 0.2 add to exactly 0.3 with
			// no binary rounding error.
			try {
				d1 = new BigDecimal(op1);
				d2 = new BigDecimal(op2);
				isOpDoubles = true;
			} catch (Exception ex) {

			}
			if (isOpDoubles) {
				BigDecimal r = new BigDecimal(0.0);
				switch (((Integer) getValue2("kC")).intValue()) {
				case 1:
					// Add
					r = d1.add(d2);
					break;
				case 2:
					// Substract
					r = d1.subtract(d2);
					break;
				case 3:
					// Multiply
					r = d1.multiply(d2);
					break;
				default:
					// divide
					if (d2.compareTo(new BigDecimal(0.0)) != 0) {
						r = d1.divide(d2, 5, RoundingMode.HALF_UP);
					} else {
						Logger.getInstance().logError("Actions",
								"Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					break;
				case 5:
					// modulo
					if (d2.compareTo(new BigDecimal(0.0)) != 0) {
						r = d1.remainder(d2);
					} else {
						Logger.getInstance().logError("Actions",
								"Could not run the State Calculus action, cannot divide by zero");
						return;
					}
					break;
				}

				// stripTrailingZeros and toPlainString give the shortest plain text. For example,
				// 10 / 4 gives 2.50000 and stores 2.5, while 100 / 1 strips to 1E+2 but is written
				// as 100.
				if (state.getStateId().contains("$local{")) {
					variables.store(state.getStateId(), "" + r.stripTrailingZeros().toPlainString());
				} else
					StateSystem.getInstance().setState(state.getStateId(), "" + r.stripTrailingZeros().toPlainString());

				Logger.getInstance().logInfo("State System", "Calculate result: " + r.stripTrailingZeros().toPlainString());

				return;
			}

			// Reached only when at least one operand is not a number. Add concatenates, so 3 and x
			// store 3x. Subtract removes every occurrence of op2 from op1, so banana and an store
			// ba. Other codes match no case here, so nothing is stored or logged.
			switch (((Integer) getValue2("kC")).intValue()) {
			case 1:
				// Add
				if (state.getStateId().contains("$local{")) {
					variables.store(state.getStateId(), op1 + op2);
				} else
					StateSystem.getInstance().setState(state.getStateId(), op1 + op2);

				Logger.getInstance().logInfo("State System", "Calculate result: " + op1 + op2);
				break;
			case 2:
				// Substract
				String temp1 = op1.replace(op2, "");
				if (state.getStateId().contains("$local{")) {
					variables.store(state.getStateId(), "" + temp1);
				} else
					StateSystem.getInstance().setState(state.getStateId(), "" + temp1);

				Logger.getInstance().logInfo("State System", "Calculate result: " + temp1);
				break;
			}
		}
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The row is built once and cached in owner, so later calls return the same pane
		// unchanged.
		if (owner != null) {
			return owner;
		}
		
		// Each combo choice pairs an operation code with its localized label. The codes must match
		// the cases in execute.
		ArrayList<Pair<Integer, String>> operations = new ArrayList<>();
		operations.add(new Pair<Integer, String>(1, Messages.getMessage("Calculus.add")));
		operations.add(new Pair<Integer, String>(2, Messages.getMessage("Calculus.substract")));
		operations.add(new Pair<Integer, String>(3, Messages.getMessage("Calculus.multiply")));
		operations.add(new Pair<Integer, String>(4, Messages.getMessage("Calculus.divide")));
		operations.add(new Pair<Integer, String>(5, Messages.getMessage("Calculus.modulo")));
		
		StateDef state = null;
		try {
			state = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			// Do nothing if state does not exist
		}

		owner= new FormRow(this);
		String name = "";
		if (state != null)
			name = state.getPrettyName();
		stateField = owner.addChipField(1, name, e -> {
			openStatePicker();
		});
		owner.addLabel(2, " = ");
		// Left operand input; like the right operand input below, it writes each new value
		// straight into its key, here kS2.
		owner.addTextInput(2, (String) getValue2("kS2"), v -> putValue("kS2", (String) v));
		
		// The current kC is shown through operationPair, and picking an item stores its integer
		// key back into kC.
		owner.addComboBox(2, Pair.class, operationPair(((Integer) getValue2("kC")).intValue()), operations, item -> {
			Pair<Integer, String> ev = (Pair<Integer, String>)item;
			putValue("kC",
					ev.getKey());
		});
		  
		owner.addTextInput(3, (String) getValue2("kV"), v -> putValue("kV", (String) v));

		return owner;
	}
	
	/**
	 * Builds the item shown as selected for a stored code. Any code outside 1, 2, 3 and 5 shows as
	 * divide, which is also what execute runs for it.
	 */
	private Pair<Integer, String> operationPair(int index) {
		switch (index) {
		case 1:
			return new Pair<Integer, String>(1, Messages.getMessage("Calculus.add"));
		case 2:
			return new Pair<Integer, String>(2, Messages.getMessage("Calculus.substract"));
		case 3:
			return new Pair<Integer, String>(3, Messages.getMessage("Calculus.multiply"));
		case 5:
			return new Pair<Integer, String>(5, Messages.getMessage("Calculus.modulo"));
		case 4:
		default:
			return new Pair<Integer, String>(4, Messages.getMessage("Calculus.divide"));
		
		}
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
	 * The picker uses the theme colours for kColorIndex. A pick replaces kS1 with the state's JSON
	 * and renames the chip, so createLabelPane must have created stateField first.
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

	/**
	 * Returns null when kS1 is missing or cannot be parsed.
	 */
	public StateDef getState() {
		StateDef st = null;
		try {
			st = StateDef.fromJson((String) getValue2("kS1"));
		} catch (Exception ex) {
			// Do nothing if state does not exist
		}
		return st;
	}
	 
	/**
	 * The state must not be null, since its JSON form replaces kS1.
	 */
	public void setState(StateDef state) {
		this.putValue("kS1", state.toJson().toString());
	}
	
	/**
	 * Updates a parsed copy of the stored state and writes it back to kS1.
	 */
	public void refreshState() {
		StateDef thisState = getState();
		if (thisState != null) {
			// If no registered state has this id, kS1 is left as it was.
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
