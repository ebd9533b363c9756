/*
 * Rounds a number held in a chosen value to a given count of decimals, in place, using half-up
 * rounding. execute parses the target from kSd and the decimal count from kT. It then looks for a
 * global state first and, only if none exists, falls back to the local map for ids containing
 * "$local{". Number text may use a comma or a dot as separator; it is parsed as a double, rounded
 * with BigDecimal and written back as plain text to the store it came from. The editor row, the
 * picker and the getState, setState and refreshState helpers keep kSd and kT current.
 */
package app.actions.state.calculus;

import app.frames.Messages;
import app.folders.menu.ValueManager;
import app.util.ThreadUtils;
import app.util.StateManager;
import app.util.Colors;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.ui.DropdownField;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.customstate.ui.ValuePicker;
import app.state.StateDef;
import app.main.MainStage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class RoundNumberAction extends Action2 {

	public static String actionType = "VALUES_MANIPULATION_ROUND_NUMBER_ACTION";

	/**
	 * Four integer codes, added once when the class loads; the set is public and can still be
	 * changed at runtime.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Choose State Pane
	 */
	private DropdownField stateChooser = null;

	public RoundNumberAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Round number");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_round"));
		setProperty("kCI", 17004);

		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "states-round-value");

		// kSd holds the target as a serialized StateDef and kT holds the decimal count as text
		// that may contain placeholders; both start empty.
		setValue("kSd", "");
		setValue("kT", "");
	}

	@Override
	public void execute(StringMap localValues) {
		
		StateDef state = null;
		
		try {
			state = StateDef.fromJson((String)getValue2("kSd"));
		}catch(Exception ex) {
			Logger.getInstance().logError("State System", "Cannot round Value, destination Value cannot be referenced (01)");
			return;
		}
			
		if(state == null) {
			Logger.getInstance().logError("State System", "Cannot round Value, destination Value cannot be referenced (02)");
			return;
		}
		
		int targetDecimalsInt = 0;
		
		String targetDecimals = (String)getValue2("kT");
		targetDecimals = StateManager.resolvePlaceholders(targetDecimals, localValues);
		
		// Only a whole number is accepted after placeholders are resolved: "2" works, while "2.0"
		// or "" logs an error and stops before any value is read.
		try {
			targetDecimalsInt = Integer.parseInt(targetDecimals);
		}catch(Exception ex) {
			Logger.getInstance().logError("State System", "Cannot round Value, given decimal count is not a number");
			return;
		}
		
		// The global store is checked first, even for ids that look local; a null holder sends
		// control to the local branch below.
		StateHolder valueHolder = StateSystem.getInstance().getState(state.getStateId());
		
		if(valueHolder != null) {
	    	String currentValue = (String)valueHolder.getValue();
	    	Double valueAsDouble = null;
	    	BigDecimal bd = null;
	    	try {
	    		// Commas become dots, so "3,14159" with 2 decimals is read as 3.14159 and stored
	    		// as "3.14". A null value throws inside this try and is logged as a parse failure.
	    		valueAsDouble = Double.parseDouble(currentValue.replace(",", "."));
	    		// The BigDecimal is built from the double's shortest decimal form, so 2.675 with 2
	    		// decimals gives 2.68.
	    		bd = BigDecimal.valueOf(valueAsDouble).setScale(targetDecimalsInt, RoundingMode.HALF_UP);
	    	}catch(Exception ex) {
	    		Logger.getInstance().logError("State System", "Could not parse the Value as a number");
        		return;
	    	}
	    	// toPlainString avoids exponent notation: a negative decimal count rounds left of the
	    	// point, so 125 with -1 gives 1.3E+2, which is written as "130".
	    	StateSystem.getInstance().setState(state.getStateId(), bd.toPlainString().trim());
	    }else {
	    	// Only "$local{" ids reach the local map; any other id here exists in neither store
	    	// and is only logged.
	    	if(state.getStateId().contains("$local{")) {
				if(localValues == null) localValues = new StringMap();
				
				// A missing local entry comes back as null, which fails in the parse below and is
				// logged rather than stored.
				String currentValue = localValues.get(state.getStateId());
		    	Double valueAsDouble = null;
		    	BigDecimal bd = null;
		    	try {
		    		valueAsDouble = Double.parseDouble(currentValue.replace(",", "."));
		    		bd = BigDecimal.valueOf(valueAsDouble).setScale(targetDecimalsInt, RoundingMode.HALF_UP);
		    	}catch(Exception ex) {
		    		Logger.getInstance().logError("State System", "Could not parse the Value as a number");
	        		return;
		    	}
		    	
				// The rounded text is written back under the same id in the same local map it was
				// read from.
				localValues.store(state.getStateId(), bd.toPlainString().trim());
			}else {
				Logger.getInstance().logError("Logic", "Could not trim Value as the id did not exist.");
			}
	    }
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,
			int extra) {
		// The row is built once and cached in owner; later calls return it unchanged.
		if (owner != null)
			return owner;

		StateDef json = null;
		try {
			// An unreadable kSd is ignored here so the editor still opens, with an empty chip
			// label.
			json = StateDef.fromJson((String) getValue2("kSd"));
		} catch (Exception ex) {

		}

		owner = new FormRow(this);

		owner.addLabel(1, Messages.getMessage("NumberManipulationRoundAction.label_round_value"));

		String stateName = "";
		if (json != null)
			stateName = json.getPrettyName();

		stateChooser = owner.addChipField(2, stateName, (event) -> {
			openStatePicker();
		});

		owner.addLabel(2, Messages.getMessage("NumberManipulationRoundAction.label_with_decimals"));
		
		// The decimal count is edited as free text and is only checked when execute runs.
		owner.addTextInput(3, (String) getValue2("kT"), (value) -> {
			putValue("kT", (String) value);
		});
		
		return owner;
	}

	// Whether this action references the given state; also true when the stored state cannot be read.
	public boolean getNodes(StateDef json) {
		try {

			String jsonString = (String) getValue2("kSd");
			// A blank or missing kSd means no target, so nothing is referenced.
			if (jsonString == null || jsonString.isBlank()) {
				return false;
			}

			StateDef openedJson = StateDef.fromJson(jsonString);
			// Ids are compared ignoring case, so "Total" and "total" match.
			if (!openedJson.getStateId().equalsIgnoreCase(json.getStateId())) {
				return false;
			}

		} catch (Exception ex) {

		}

		return true;
	}

	private void openStatePicker() {
		String bgColor = Colors.fromRgbInt(ThemeSchemes.ThemeColors.getBackgroundColor(((int) getProperty("kColorIndex"))));
		String listColor = Colors.fromRgbInt(ThemeSchemes.ThemeColors.getListColor(((int) getProperty("kColorIndex"))));

		// The callback stores the picked StateDef as JSON under kSd, shows its name in the chip,
		// then calls updateLink(link).
		ValuePicker pickFrame = new ValuePicker(400, 400, bgColor, listColor, true, data -> {
			putValue("kSd", data.getStateDef().toJson().toString());

			String stateName = data.getStateDef().getPrettyName();
			this.stateChooser.setDisplayText(stateName);

			updateLink(link);
		});

		ThreadUtils.positionNear( pickFrame, 400, 400, stateChooser);

		pickFrame.initOwner(MainStage.instance);
		pickFrame.show();
	}

	public StateDef getState() {

		try {
			// Returns null instead of throwing when kSd cannot be parsed.
			return StateDef.fromJson((String) getValue2("kSd"));
		} catch (Exception ex) {

		}
		return null;
	}

	public void setState(StateDef json) {
		putValue("kSd", json.toJson().toString());
	}

	public void refreshState() {
		StateDef json = getState();
		if (json != null) {
			// Nothing changes when kSd is unreadable or the registry has no value with that id.
			StateDef newJson = ValueManager.getInstance().getValueById(json.getStateId());

			if (newJson != null) {
				json.setPrettyName(newJson.getPrettyName());
				json.setType(newJson.getType());
				json.setDefaultValue(newJson.getDefaultValue());
				setState(json);
			}
		}
	}

}
