/*
 * Defines an event trigger for the alerts-mute state key. The state the user wants is kept as kO:
 * 1 for the first choice, 2 for the second. The editor combo box writes kO. itemForState turns kO
 * back into a labelled choice for both the combo box and getNameText. runAction does the matching
 * and reports 1 for a hit and 2 otherwise, so execute has nothing to do.
 */
package app.melnolor.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.state.StateAwarenessEvent;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class OnAlertMuteEvent extends Action2 {
	/**
	 * Integer codes this trigger is allowed in, shared by every instance through the static field.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public static String actionType = "STREAM_ELEMENTS_ON_MUTE_EVENT";

	public OnAlertMuteEvent() {
		setProperty("kActionType", actionType);
		setProperty("kName", "MelnoLor - Alert Paused Event");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_on_alert_onoff_changed"));
		setProperty("kCI", 18);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);

		setValue("kO", 1); // 1 = on
	}

	@Override
	public String getNameText(int idx) {
		return "When SE.Live OnOff Alerts state changes to " + itemForState(((int) getValue2("kO"))).getLabel();
	}

	@Override
	public void execute(StringMap values_map) {

	}

	@Override
	public int runAction(Config event, Page page, int fire_count, int c_id, StringMap values_map, ClientConnection source) {

		// Only a StateAwarenessEvent can match. Any other config, or a null state value, falls
		// through to 2.
		if (event instanceof StateAwarenessEvent) {
			StateAwarenessEvent soe = (StateAwarenessEvent) event;
			String status = soe.getStateValue();
			if (status != null) {
				int expected = ((int) getValue2("kO"));
				// Puts the incoming value on kO's scale: "On" in any letter case gives 1, and
				// every other non-null text gives 2. Example: with kO = 2, the value "unmuted"
				// gives 2 == 2, so only the key check remains.
				int onoff = status.equalsIgnoreCase("On") ? 1 : 2;
				String key = soe.getStateKey();
				// The key is compared case-insensitively. It is only read after the state already
				// matches, because && short-circuits.
				if (onoff == expected && key.equalsIgnoreCase("com.melnolor.alvobex.alerts-mute")) {
					return 1;
				}
			}
		}

		return 2;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<ChoiceItem> choices = new ArrayList<>();
		choices.add(new ChoiceItem(1, Messages.getMessage("General_muted")));
		choices.add(new ChoiceItem(2, Messages.getMessage("General_unmuted")));

		FormRow form_row = new FormRow(this);
		form_row.addLabel(1, Messages.getMessage("MelnoLorOnAlertOnOffEvent.prefix"));
		// The listener stores the chosen id (1 or 2) in kO. runAction and getNameText read it on
		// their next call.
		form_row.addComboBox(3, ChoiceItem.class, itemForState(((int) getValue2("kO"))), choices, (val) -> {
			ChoiceItem cval = (ChoiceItem) val;
			putValue("kO", cval.getId());
		});

		return form_row;
	}
	
	/**
	 * Value 1 maps to the muted choice. Any other value, e.g. 0 or 3, maps to id 2 with the
	 * unmuted label.
	 */
	private ChoiceItem itemForState(int val) {
		ChoiceItem cval = null;
		switch(val) {
		case 1:
			cval = new ChoiceItem(1, Messages.getMessage("General_muted"));
			break;
		default:
			cval = new ChoiceItem(2, Messages.getMessage("General_unmuted"));
			break;
		}
		return cval;
	}
}
