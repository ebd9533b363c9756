/*
 * Rewrites the text of one chosen value with a regular-expression replacement and supplies the
 * editor row for that choice. The target is kept as a JSON StateDef under the value key kS, the
 * pattern under kR and the replacement under kV. execute parses kS, resolves placeholders in kR
 * and kV against the local map, and writes the result either to that map or to the global
 * StateSystem. The editor row and the value picker write the same keys, and refreshState re-syncs
 * the stored definition's name, type and default value from ValueManager.
 */
package app.actions.state.calculus;

import app.core.controls.FormRow;
import app.core.actions.Action2;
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

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class ReplaceInStateAction extends Action2
{
	
	public static String actionType = "LOGIC_REPLACE_IN_STATE_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
        
    }
	
	/**
	 * Chip field made in createLabelPane; openValuePicker anchors the picker to it and updates its
	 * text, so the pane must exist before a pick.
	 */
	private DropdownField statePicker = null;
	private FormRow formRow;
	
	public ReplaceInStateAction() {
        this.setProperty("kActionType", actionType);
        this.setProperty("kName", "Replace In Global State");
        this.setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_replace_in_state"));
        this.setProperty("kCI", 17003);

        this.setProperty("kColorIndex", 1);
        this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
		
        this.setProperty("link_ref", "replace_in_value");
        
        // Each action starts with empty target, pattern and replacement, so getDefaultName and the
        // editor read blank strings rather than null until the user fills them.
        this.setValue("kS", "");
        this.setValue("kR", "");
        this.setValue("kV", "");
    }
	
	@Override
	public String getDefaultName() {
		// Used when kS does not parse as a StateDef; with nothing set the result is "[Replace In
		// Global State] '' with '' in [Value?]".
		String name = "[Value?]";
		
		StateDef stateJson = null;
		try{
			stateJson = StateDef.fromJson((String)this.getValue2("kS"));
			name = stateJson.getPrettyName();
		} catch(Exception ex) { }
		
		String replaceRegEx = (String)this.getValue2("kR");
		String replaceValue = (String)this.getValue2("kV");
		
        return "[" + (String)this.getProperty("kName") + "] '" + replaceRegEx + "' with '" + replaceValue + "' in " + name;
	}
	
	@Override
	public void execute(StringMap local) {
		StateDef stateJson = null;
		
		try {
            stateJson = StateDef.fromJson((String)this.getValue2("kS"));
        } catch (Exception ex) {
            Logger.getInstance().logError("State System", "Cannot write url content to an not existing Value (01)");
            return;
        }
		
		if(stateJson == null) {
			Logger.getInstance().logError("State System", "Cannot write url content to an not existing Value (02)");
            return;
		}
		
		// Both strings may hold placeholders resolved from the local map; the newline token is
		// expanded only in the replacement, and the pattern keeps it as literal text.
		String replaceRegEx = StateManager.resolvePlaceholders((String)this.getValue2("kR"), local);
		String replaceValue = StateManager.resolvePlaceholders((String)this.getValue2("kV"), local);
		replaceValue = replaceValue.replace("{tpnewline}", System.lineSeparator());
	
		try {
			// Ids containing $local{ name a value in the map passed to execute; every other id
			// goes to the global StateSystem.
			if(stateJson.getStateId().contains("$local{")){
				if(local == null)local=new StringMap();
				
				String oldValue = local.get(stateJson.getStateId());
				// replaceAll reads kR as a regex and kV as a replacement template: kR (\d+) with
				// kV #$1 turns "a12b" into "a#12b", so a literal $ or backslash in kV must be
				// escaped.
				oldValue = oldValue.replaceAll(replaceRegEx, replaceValue);
				
				local.store(stateJson.getStateId(), oldValue);
			}else{
				String oldValue = (String) StateSystem.getInstance().getState(stateJson.getStateId()).getValue();
				oldValue = oldValue.replaceAll(replaceRegEx, replaceValue);
				
				StateSystem.getInstance().setState(stateJson.getStateId(), oldValue);
			}
		} catch (Exception ex) {
			// A failure in either branch, such as an invalid pattern, is logged with the state id
			// before anything is stored.
			Logger.getInstance().logError("State System", "Could not find and replace in the state with ID : " + stateJson.getStateId());
            return;
		}
    }
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The row is built once and cached; later calls return it as is and their size and margin
		// arguments have no effect.
		if(formRow != null) return formRow;
		
		StateDef stateJson = null;
		try{
			stateJson = StateDef.fromJson((String)this.getValue2("kS"));
		} catch(Exception ex) { }
		
        formRow = new FormRow(this);
		
		formRow.addLabel(1, Messages.getMessage("LogicStateReplaceTextAction.replace_using_regex"));
		
		// Each text input writes back to its key on every change, so the stored pattern and
		// replacement match what is shown.
		formRow.addTextInput(2, (String)this.getValue2("kR"), (value) -> { this.putValue("kR", ((String)value)); });
		formRow.addLabel(2, Messages.getMessage("LogicStateReplaceTextAction.prefex_value"));
		formRow.addTextInput(2, (String)this.getValue2("kV"), (value) -> { this.putValue("kV", ((String)value)); });
		formRow.addLabel(2, Messages.getMessage("LogicStateReplaceTextAction.prefex_state"));
		String stateName = "";
		if(stateJson != null)stateName = stateJson.getPrettyName();
        this.statePicker = formRow.addChipField(3, stateName, (text) -> {
				openValuePicker();
			});
		
		return formRow;
    }
	
	 /**
	  * Reports whether this action targets the given state, comparing ids without regard to case;
	  * a blank kS gives false, while any exception, such as kS failing to parse, gives true.
	  */
	 public boolean getNodes(StateDef state) {
		StateDef stateJson = null;
		
		try {
            String stateStr = (String)this.getValue2("kS");
			if(stateStr == null || stateStr.isBlank()) return false;
			
			stateJson = StateDef.fromJson(stateStr);
			
			if(!stateJson.getStateId().equalsIgnoreCase(state.getStateId())) {
				return false;
			}
			
			return true;
        } catch (Exception ex) {
				return true;
        }
    }
	
	private void openValuePicker() {
		// Picker colours follow the kColorIndex property, set to 1 in the constructor.
		String bgRGB = Colors.fromFxColor(ThemeColors.getColor((int)this.getProperty("kColorIndex")));
		String altRGB = Colors.fromFxColor(ThemeColors.getAltColor((int)this.getProperty("kColorIndex")));
		
        ValuePicker picker = new ValuePicker(400, 400, bgRGB, altRGB, true, (selection) -> {
			// Stores the whole chosen StateDef as JSON, so getState and execute later read the id
			// from it.
			this.putValue("kS", selection.getStateDef().toJson().toString());
            String stateName = selection.getStateDef().getPrettyName();
            this.statePicker.setDisplayText(stateName);
            this.updateLink(this.link);
        });
        
        ThreadUtils.placeNear(picker, 400, 400, this.statePicker);
        picker.initOwner(MainStage.instance);
        picker.show();
    }
	
	/**
	 * Returns null whenever parsing kS throws.
	 */
	public StateDef getState() {
		try {
			return StateDef.fromJson((String)this.getValue2("kS"));
		}catch(Exception ex) { }
		return null;
	}
	
	public void setState(StateDef state) {
		this.putValue("kS", state.toJson().toString());
	}
	
	/**
	 * Copies the current name, type and default value from ValueManager into the stored definition
	 * and keeps its id; nothing changes when kS does not parse or ValueManager has no value with
	 * that id.
	 */
	public void refreshState() {
		StateDef state = this.getState();
		 
		if (state != null) {
			
			StateDef stateFresh = ValueManager.getInstance().getValueById(state.getStateId());
			
			if(stateFresh != null) {
				state.setPrettyName(stateFresh.getPrettyName());
				state.setType(stateFresh.getType());
				state.setDefaultValue(stateFresh.getDefaultValue());
				this.setState(state);
			}
		}
	}
}
