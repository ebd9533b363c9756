/*
 * Defines an event trigger for the media-request-video state key. The wanted state is kept as kO,
 * 1 for on and 2 for off. The combo box writes kO, and itemForState turns kO back into the
 * labelled item used by the combo box and getNameText. runAction decides the match, returning 1
 * when both state and key agree and 2 otherwise; execute is empty.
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

public class OnMediaRequestVideoEvent extends Action2{
	/**
	 * Integer codes this trigger is allowed in; the static set is shared by every instance.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public static String actionType = "STREAM_ELEMENTS_ON_MEDIA_REQUEST_VIDEO_EVENT";

	public OnMediaRequestVideoEvent() {
		setProperty("kActionType", actionType);
		setProperty("kName", "MelnoLor - Media Request Video Event");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_melnolor_on_media_request_video_event"));
		setProperty("kCI", 18);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);

		setValue("kO", 1); // 1 = on
	}

	@Override
	public String getNameText(int idx) {
		return "When SE.Live Media Requests Video is " + itemForState(((int) getValue2("kO"))).getLabel();
	}

	@Override
	public void execute(StringMap values_map) {}

	@Override
	public int runAction(Config event, Page page, int fire_count, int c_id, StringMap values_map, ClientConnection source) {

		// Only state events with a non-null value get past here; all other input returns 2.
		if (event instanceof StateAwarenessEvent) {
			StateAwarenessEvent soe = (StateAwarenessEvent) event;
			String status = soe.getStateValue();
			if (status != null) {
				int expected = ((int) getValue2("kO"));
				// "On" in any case gives 1; anything else, e.g. "Off" or "", gives 2. Example: kO
				// = 2 with value "Off" matches.
				int onoff = status.equalsIgnoreCase("On") ? 1 : 2;
				String key = soe.getStateKey();
				// The key match ignores case and is tried only after the states agree.
				if (onoff == expected && key.equalsIgnoreCase("com.melnolor.alvobex.media-request-video")) {
					return 1;
				}
			}
		}

		return 2;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<ChoiceItem> choices = new ArrayList<>();
		choices.add(new ChoiceItem(1, Messages.getMessage("General_on")));
		choices.add(new ChoiceItem(2, Messages.getMessage("General_off")));

		FormRow form_row = new FormRow(this);
		form_row.addLabel(1, Messages.getMessage("MelnoLorOnMediaRequestVideoEvent.prefix"));
		// The listener writes the chosen id into kO, which the next runAction and getNameText
		// read.
		form_row.addComboBox(3, ChoiceItem.class, itemForState(((int) getValue2("kO"))), choices, (val) -> {
			ChoiceItem cval = (ChoiceItem) val;
			putValue("kO", cval.getId());
		});

		return form_row;
	}
	
	/**
	 * Value 1 maps to on; every other value maps to id 2 with the off label.
	 */
	private ChoiceItem itemForState(int val) {
		ChoiceItem cval = null;
		switch(val) {
		case 1:
			cval = new ChoiceItem(1, Messages.getMessage("General_on"));
			break;
		default:
			cval = new ChoiceItem(2, Messages.getMessage("General_off"));
			break;
		}
		return cval;
	}
}
