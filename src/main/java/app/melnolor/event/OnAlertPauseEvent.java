/*
 * Defines an event trigger for the alerts-pause state key, keeping the wanted state as kO (1 or
 * 2). The combo box in createLabelPane writes kO. itemForState converts kO back to a labelled
 * choice for the combo box and for getNameText. runAction compares each incoming state event with
 * kO and the key, returning 1 on a match and 2 otherwise; execute is left empty.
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

public class OnAlertPauseEvent extends Action2 {
	/**
	 * Integer codes this trigger is allowed in; the static set is shared and can be changed by any
	 * caller.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public static String actionType = "STREAM_ELEMENTS_ON_PAUSE_PLAY_EVENT";

	public OnAlertPauseEvent() {
		setProperty("kActionType", actionType);
		setProperty("kName", "MelnoLor - Alert Paused Event");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_on_alert_pause_changed"));
		setProperty("kCI", 18);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);

		setValue("kO", 1); // 1 = on
	}

	@Override
	public String getNameText(int idx) {
		return "When SE.Live Pause Alerts state changes to " + itemForState(((int) getValue2("kO"))).getLabel();
	}

	@Override
	public void execute(StringMap values_map) {

	}

	@Override
	public int runAction(Config event, Page page, int fire_count, int c_id, StringMap values_map, ClientConnection source) {

		// Non-state events and events whose state value is null never match and end at 2.
		if (event instanceof StateAwarenessEvent) {
			StateAwarenessEvent soe = (StateAwarenessEvent) event;
			String status = soe.getStateValue();
			if (status != null) {
				int expected = ((int) getValue2("kO"));
				// Example: kO = 1 and the value "ON" gives 1 == 1. The value "Off", or any other
				// non-null text, gives 2.
				int onoff = status.equalsIgnoreCase("On") ? 1 : 2; // either pause or play
				String key = soe.getStateKey();
				// The key check runs second and ignores case, so
				// "COM.MELNOLOR.ALVOBEX.ALERTS-PAUSE" still matches.
				if (onoff == expected && key.equalsIgnoreCase("com.melnolor.alvobex.alerts-pause")) {
					return 1;
				}
			}
		}

		return 2;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<ChoiceItem> choices = new ArrayList<>();
		choices.add(new ChoiceItem(1, Messages.getMessage("General.paused")));
		choices.add(new ChoiceItem(2, Messages.getMessage("General.unpaused")));

		FormRow form_row = new FormRow(this);
		form_row.addLabel(1, Messages.getMessage("MelnoLorOnAlertPauseEvent.prefix"));
		// The chosen item's id goes straight into kO. That id is the same number runAction
		// compares against.
		form_row.addComboBox(3, ChoiceItem.class, itemForState(((int) getValue2("kO"))), choices, (val) -> {
			ChoiceItem cval = (ChoiceItem) val;
			putValue("kO", cval.getId());
		});

		return form_row;
	}
	
	/**
	 * Value 1 maps to the paused choice; every other value maps to id 2, shown as unpaused.
	 */
	private ChoiceItem itemForState(int val) {
		ChoiceItem cval = null;
		switch(val) {
		case 1:
			cval = new ChoiceItem(1, Messages.getMessage("General.paused"));
			break;
		default:
			cval = new ChoiceItem(2, Messages.getMessage("General.unpaused"));
			break;
		}
		return cval;
	}
}
