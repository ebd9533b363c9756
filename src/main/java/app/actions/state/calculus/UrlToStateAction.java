/*
 * Downloads the body of a web address with an HTTP GET and stores it as text in a chosen value.
 * execute parses the target from kS and resolves placeholders in the address taken from kU. When
 * the address ends up empty it logs an error and skips. Otherwise it writes the response into the
 * local map for ids containing "$local{", or into the global StateSystem. The editor row puts the
 * address field before the target chip, and the picker, getState, setState and refreshState keep
 * kS current.
 */
package app.actions.state.calculus;

import app.frames.Messages;
import app.folders.menu.ValueManager;
import app.util.ThreadUtils;
import app.util.StateManager;
import app.util.Colors;
import app.util.HttpRequests;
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

public class UrlToStateAction extends Action2 {
	public static String actionType = "LOGIC_URL_TO_STATE_ACTION";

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

	public UrlToStateAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Url to State");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_url_to_state"));
		setProperty("kCI", 17002);

		setProperty("kColorIndex", 1);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "url_to_value");

		// kS holds the target as a serialized StateDef and kU holds the address text; both start
		// empty.
		setValue("kS", "");
		setValue("kU", "");
	}

	@Override
	public void execute(StringMap localValues) {
		
		StateDef state = null;
		
		try {
			state = StateDef.fromJson((String)getValue2("kS"));
		}catch(Exception ex) {
			Logger.getInstance().logError("State System", "Cannot write url content to an not existing Global State (01)");
			return;
		}
			
		if(state == null) {
			Logger.getInstance().logError("State System", "Cannot write url content to an not existing Global State (02)");
			return;
		}
		
		String url = (String)getValue2("kU");
		// Placeholders are filled in before the check below, so an address that resolves to null
		// or empty text is also skipped.
		url = StateManager.resolvePlaceholders(url, localValues);
		
		if(url == null || url.isEmpty()) {
			Logger.getInstance().logError("Actions","Cannot write url content to a file when no url has been set, skipping action");
			return;
		}
		
		// Whatever httpGetPlain returns is stored unchanged; no status or content check happens
		// here.
		String httpResponseContent = HttpRequests.httpGetPlain(url);
		
		// Ids containing "$local{" go to the per-run map; every other id is written to the global
		// StateSystem.
		if(state.getStateId().contains("$local{")) {
			// When no map was passed, a fresh one is made so store has a target; that map lives
			// only inside this call.
			if(localValues == null) localValues = new StringMap();
			
			localValues.store(state.getStateId(), httpResponseContent);
		}else {
			StateSystem.getInstance().setState(state.getStateId(), httpResponseContent);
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

		owner.addLabel(1, Messages.getMessage("LogicUrlToStateAction.download_content"));

		// Each edit of the address is written straight back with putValue and is only checked when
		// execute runs.
		owner.addTextInput(2, (String) getValue2("kU"), (value) -> {
			putValue("kU", (String) value);
		});

		owner.addLabel(2, Messages.getMessage("LogicUrlToStateAction.prefex_to_state"));

		String stateName = "";
		if (json != null)
			stateName = json.getPrettyName();

		stateChooser = owner.addChipField(3, stateName, (event) -> {
			openStatePicker();
		});

		return owner;
	}

	// Whether this action references the given state; also true when the stored state cannot be read.
	public boolean getNodes(StateDef json) {
		try {

			String jsonString = (String) getValue2("kS");
			// A blank or missing kS means no target, so nothing is referenced.
			if (jsonString == null || jsonString.isBlank()) {
				return false;
			}

			StateDef openedJson = StateDef.fromJson(jsonString);
			// Ids are compared ignoring case, so differently cased ids count as the same state.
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

		// The callback stores the picked StateDef as JSON under kS, shows its name in the chip,
		// then calls updateLink(link).
		ValuePicker pickFrame = new ValuePicker(400, 400, bgColor, listColor, true, data -> {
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
			// Copies the current name, type and default from the value registry onto a parsed
			// copy and writes it back to kS.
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
