/*
 * Fires on a Twitch client event named SubscriptionEndEvent and has no settings of its own. The
 * constructor only sets properties, runAction matches by event name, and createLabelPane shows a
 * single label.
 */
package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.HashSet;

public class SubscriptionEndEvent extends Action2{

	public static String eventType = "TWITCH_SUBSCRIPTION_END_EVENT";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	
	public SubscriptionEndEvent() {
		setProperty("kActionType", eventType);
		setProperty("kName", "On Subscription End Event");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_subscription_end_event"));
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", "twitch-subscription-end-event");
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
		// Matching is by name alone, with case ignored; any other config type or event name
		// returns 2.
		if(config instanceof ClientEvent event) {
			if(event.getName().equalsIgnoreCase("SubscriptionEndEvent")) {
				return 1;
			}
		}
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// No controls are added, since this event has nothing to filter on.
		FormRow pane = new FormRow(this);
		pane.addLabel(4, Messages.getMessage("OnTwitchSubscriptionEndEvent.event_label"));
		return pane;
	}

}
