/*
 * Finds where one text first occurs inside another and writes that position, as text, into a
 * chosen value. The constructor seeds empty kSd, kIO and kT entries. The editor row from
 * createLabelPane rewrites them through its picker and text fields. execute reads them back,
 * resolves placeholders, and hands the result to storeResult, which writes to either the local map
 * or the global StateSystem. getState, setState and refreshState read, replace or resync the
 * target, which is kept as a serialized StateDef under kSd.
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
import app.core.state.StateSystem;
import app.core.theme.ThemeSchemes;
import app.customstate.ui.ValuePicker;
import app.state.StateDef;
import app.main.MainStage;

import java.util.HashSet;

import javafx.scene.layout.Pane;

public class GetIndexOfAction extends Action2 {

	public static String actionType = "VALUES_MANIPULATION_GETINDEXOF_ACTION";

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

	public GetIndexOfAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Get Index of Token");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_value_get_index"));
		setProperty("kCI", 17003);

		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "values-text-get-index-of");

		// These keys are the ones execute and the editor read through getValue2 and change through
		// putValue; all start empty.
		setValue("kSd", "");
		setValue("kIO","");
		setValue("kT", "");
	}

	@Override
	public void execute(StringMap localValues) {
		
		StateDef state = null;
		
		// A parse failure and a null result log different codes, (01) and (02), so the log shows
		// which of the two checks stopped the action.
		try {
			state = StateDef.fromJson((String)getValue2("kSd"));
		}catch(Exception ex) {
			Logger.getInstance().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (01)");
			return;
		}
			
		if(state == null) {
			Logger.getInstance().logError("State System", "Cannot store length of Value, destination Value cannot be referenced (02)");
			return;
		}
		
		String tokenToSearchFor = (String)getValue2("kIO");
		tokenToSearchFor = StateManager.resolvePlaceholders(tokenToSearchFor, localValues);
		
		String currentValueAsString = (String)getValue2("kT");
		currentValueAsString = StateManager.resolvePlaceholders(currentValueAsString, localValues);
		
		// String.indexOf gives the first match counted from 0, or -1 when absent: token "lo" in
		// "hello" gives 3, "x" gives -1, and an empty token gives 0.
		int indexOf = currentValueAsString.indexOf(tokenToSearchFor);
		
		// The int is turned into text, for example -1 becomes "-1", because both stores take
		// strings.
		storeResult(state.getStateId(),""+indexOf,localValues);
	}
	
	
	/**
	 * Ids containing "$local{" go to the per-run map passed to execute; every other id is written
	 * to the global StateSystem.
	 */
	private void storeResult(String stateId, String result, StringMap localValues) {
		if(stateId.contains("$local{")) {
			// When no map was passed, a fresh one is made so store has a target; that map lives
			// only inside this call.
			if(localValues == null) localValues = new StringMap();
			
			localValues.store(stateId, result);
		}else {
			StateSystem.getInstance().setState(stateId, result);
		}
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r,
			int extra) {
		// The row is built once and cached in owner; later calls return it unchanged and ignore
		// the size arguments.
		if (owner != null)
			return owner;

		// An unreadable kSd is ignored here so the editor still opens, with an empty chip label.
		StateDef json = null;
		try {
			json = StateDef.fromJson((String) getValue2("kSd"));
		} catch (Exception ex) {

		}

		owner = new FormRow(this);

		owner.addLabel(1, Messages.getMessage("StringManipulationGetIndexOfAction.label_value_prefix"));

		String stateName = "";
		if (json != null)
			stateName = json.getPrettyName();

		stateChooser = owner.addChipField(2, stateName, (event) -> {
			openStatePicker();
		});
		
		owner.addLabel(2, Messages.getMessage("StringManipulationGetIndexOfAction.label_prefix_index_of"));
		// Each edit is written straight back with putValue, so execute sees the latest text
		// without a separate save step.
		owner.addTextInput(2, (String) getValue2("kIO"), (value) -> {
			putValue("kIO",  (String) value);
		});
		
		owner.addLabel(2, Messages.getMessage("StringManipulationGetIndexOfAction.label_prefix_textfield"));
		owner.addTextInput(3, (String) getValue2("kT"), (value) -> {
			putValue("kT",  (String) value);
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
			// Ids are compared ignoring case, so "Score" and "score" count as the same state.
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
