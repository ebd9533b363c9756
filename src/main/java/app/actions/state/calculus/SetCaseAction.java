/*
 * Changes the letter case of a text held in a chosen value and writes it back to the same place.
 * execute parses the target from kS. It reads the current text from the local map for ids
 * containing "$local{", or from the global StateSystem otherwise. It then picks one of four
 * transforms by the integer in kCT and stores the result through applyValue. The editor row offers
 * the same four choices as a combo box whose ids match the switch cases, so the stored choice is
 * exactly the number execute switches on. Missing targets, blank texts and unknown case numbers
 * are logged and leave the value untouched.
 */
package app.actions.state.calculus;

import app.frames.Messages;
import app.folders.menu.ValueManager;
import app.util.TextUtils;
import app.util.ThreadUtils;
import app.util.Colors;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.ui.DropdownField;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.customstate.ui.ValuePicker;
import app.state.StateDef;
import app.main.MainStage;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class SetCaseAction extends Action2 {

	public static String actionType = "VALUES_SET_CASE_ACTION";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		// Four integer codes, added once when the class loads; the set is public and can still be
		// changed at runtime.
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Choose State Pane
	 */
	private DropdownField stateChooser = null;

	public SetCaseAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Set Value Capitalization");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_set_capitalization"));
		setProperty("kCI", 17003);

		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "values-text-capitalization");

		// kS holds the target as a serialized StateDef and starts empty; kCT starts at 0, which
		// selects uppercase in execute.
		setValue("kS", "");
		setValue("kCT", 0);
	}

	@Override
	public void execute(StringMap localValues) {
		
		StateDef state = null;
		
		try {
			state = StateDef.fromJson((String)getValue2("kS"));
		}catch(Exception ex) {
			Logger.getInstance().logError("State System", "Cannot change capitalization of an not existing Global State (01)");
			return;
		}
			
		if(state == null) {
			Logger.getInstance().logError("State System", "Cannot change capitalization of an not existing Global State (02)");
			return;
		}
		
		// kCT is unboxed to an int; the combo box in the editor stores only the ids 0 to 3.
		int caseType = (int)getValue2("kCT");
		String currentValueAsString = "";
		
		if(state.getStateId().contains("$local{")) {
			if(localValues == null) localValues = new StringMap();
			// A missing local entry comes back as null and is caught by the blank check below.
			currentValueAsString = localValues.get(state.getStateId());
		}else {
			// A global id that does not exist is logged and the action is skipped.
			var globalState = StateSystem.getInstance().getState(state.getStateId());
			if(globalState == null) {
				Logger.getInstance().logError("State System", "Cannot change capitalization of an not existing Global State (03)");
				return;
			}
			currentValueAsString = (String)globalState.getValue();
		}
		
		// Null, empty or whitespace-only texts are skipped with a warning, so a value of "   " is
		// never transformed.
		if(currentValueAsString == null || currentValueAsString.isBlank()) {
			Logger.getInstance().logWarn("Values","Could not capitalize the Value as the Value seems to be empty. Skipping action.");
			return;
		}
		
		// 0 is uppercase, 1 lowercase, 2 TextUtils.capitalizeFirst and 3
		// TextUtils.capitalizeWords; any other number logs an error and writes nothing.
		switch(caseType) 
		{
			case 0: {
				//uppercase
				String newCapitalizedValue = currentValueAsString.toUpperCase();
				
				applyValue(state.getStateId(), newCapitalizedValue, localValues);
				
			}break;
			case 1: {
				
				// Like case 0, this uses the default locale.
				String newCapitalizedValue = currentValueAsString.toLowerCase();
				
				applyValue(state.getStateId(), newCapitalizedValue, localValues);
				
			}break;
			case 2: {
				//capitalize First Char
				
				String newCapitalizedValue = TextUtils.capitalizeFirst(currentValueAsString);
				
				applyValue(state.getStateId(), newCapitalizedValue, localValues);
				
			}break;
			case 3: {
				//capitalize Each word
				
				String newCapitalizedValue = TextUtils.capitalizeWords(currentValueAsString);
				
				applyValue(state.getStateId(), newCapitalizedValue, localValues);
				
			}break;
			default:{
				Logger.getInstance().logError("Values","Could not capitalize the Value as an unknown type was selected.");
			} break;
		}
	}

	/**
	 * Writes to the same store execute read from, chosen by the same "$local{" test on the id.
	 */
	private void applyValue(String stateId, String newCapitalizedValue, StringMap localValues) {
		if(stateId.contains("$local{")) {
			// When no map was passed, a fresh one is made so store has a target; that map lives
			// only inside this call.
			if(localValues == null) localValues = new StringMap();
			
			localValues.store(stateId, newCapitalizedValue);
		}else {
			StateSystem.getInstance().setState(stateId, newCapitalizedValue);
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
			// An unreadable kS is ignored here so the editor still opens, with an empty chip
			// label.
			json = StateDef.fromJson((String) getValue2("kS"));
		} catch (Exception ex) {

		}

		owner = new FormRow(this);

		owner.addLabel(1, Messages.getMessage("SetCaseOfValueAction.label_set_capitalization_of_value"));

		String stateName = "";
		if (json != null)
			stateName = json.getPrettyName();

		stateChooser = owner.addChipField(2, stateName, (event) -> {
			openStatePicker();
		});
		
		owner.addLabel(2, Messages.getMessage("General.to"));
		
		// Choice ids must stay equal to the switch cases in execute, because the chosen id is
		// stored in kCT unchanged.
		ArrayList<ChoiceItem> caseChoices = new ArrayList<ChoiceItem>();
		caseChoices.add(new ChoiceItem(0,Messages.getMessage("SetCaseOfValueAction.option_uppercase")));
		caseChoices.add(new ChoiceItem(1,Messages.getMessage("SetCaseOfValueAction.option_lowercase")));
		caseChoices.add(new ChoiceItem(2,Messages.getMessage("SetCaseOfValueAction.option_capitalize_first_character")));
		caseChoices.add(new ChoiceItem(3,Messages.getMessage("SetCaseOfValueAction.option_capitalize_each_word")));
		// Preselects the item whose id matches the stored kCT.
		ChoiceItem currentCaseItem = ChoiceItem.findById(((int)getValue2("kCT")),caseChoices);
		
		// Each selection writes its id into kCT right away.
		owner.addComboBox(3, ChoiceItem.class, currentCaseItem, caseChoices, (value)->{
			putValue("kCT",((ChoiceItem)value).getId());
		});
		
		return owner;
	}

	private void openStatePicker() {
		String bgColor = Colors.fromRgbInt(ThemeSchemes.ThemeColors.getBackgroundColor(((int) getProperty("kColorIndex"))));
		String listColor = Colors.fromRgbInt(ThemeSchemes.ThemeColors.getListColor(((int) getProperty("kColorIndex"))));

		ValuePicker pickFrame = new ValuePicker(400, 400, bgColor, listColor, true, data -> {
			// The callback stores the picked StateDef as JSON under kS, shows its name in the
			// chip, then calls updateLink(link).
			putValue("kS", data.getStateDef().toJson().toString());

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
			// Returns null instead of throwing when kS cannot be parsed.
			return StateDef.fromJson((String) getValue2("kS"));
		} catch (Exception ex) {

		}
		return null;
	}

	public void setState(StateDef json) {
		putValue("kS", json.toJson().toString());
	}

	public void refreshState() {
		StateDef json = getState();
		if (json != null) {
			// Nothing changes when kS is unreadable or the registry has no value with that id.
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
