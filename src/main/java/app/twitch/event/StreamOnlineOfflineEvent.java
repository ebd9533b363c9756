/*
 * Fires when a Twitch client event reports the stream as live or offline and that state equals the
 * one chosen in "kC". createLabelPane offers the two states in a combo bound to "kC", and
 * runAction compares that choice with the "isLive" entry in the run's values.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.connection.ClientConnection;
import app.core.config.Config;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.ArrayList;
import java.util.HashSet;

public class StreamOnlineOfflineEvent extends Action2{
	
	public static String eventType = "TWITCH_STREAM_ONLINE_OFFLINE_EVENT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public StreamOnlineOfflineEvent() {
		setProperty("kActionType", eventType);
		setProperty("kName","On Stream Online State Event");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_stream_online_state_event") );
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", "twitch-stream-online-state-event");
		
		setValue("kC",0);
	}

	@Override
	public void execute(StringMap values) {
	}

	@Override
	public String getType() {
		return eventType;
	}

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// Needs a ClientEvent named StreamOnlineOfflineEvent, with case ignored, and an "isLive"
		// value of exactly "0" or "1". A missing or different value returns 2. For example, isLive
		// "1" returns 1 when kC is 1 and 2 when kC is 0.
		if(config instanceof ClientEvent event) {
			if(event.getName().equalsIgnoreCase("StreamOnlineOfflineEvent")) {
				String state = values.get("isLive");
				if (state != null) {
					int targetState = (int)getValue2("kC"); // 0 = offline, 1 = online
					if(state.equalsIgnoreCase("0")) {
						if(targetState == 0) return 1;
					} else if(state.equalsIgnoreCase("1")) {
						if(targetState == 1) return 1;
					}
				}
			}
		}
		
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The combo ids are the same codes runAction compares with isLive.
		ArrayList<ChoiceItem> states = new ArrayList<ChoiceItem>();
		states.add(new ChoiceItem(0, Messages.getMessage("Generic.stopped") ));
		states.add(new ChoiceItem(1, Messages.getMessage("Generic.started") ));
		FormRow pane = new FormRow(this);
		pane.addLabel(1, Messages.getMessage("OnTwitchStreamOnlineOfflineEvent.event_label"));
		pane.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int)getValue2("kC"), states), states,(value) -> putValue("kC", ((ChoiceItem) value).getId() ));
		return pane;
	}

}
