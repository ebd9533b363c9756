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
import java.util.List;

/**
 * Event with no settings that fires when an ad break starts: it matches the client events named "AdBreakEvent".
 */
public class AdBreakEvent extends Action2{

	public static String eventType = "TWITCH_AD_BREAK_EVENT";

	private static final List<String> names = List.of("AdBreakEvent");

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	public AdBreakEvent() {
		setProperty("kActionType", eventType);
		setProperty("kName", "On Ad Break Event");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_ad_break_event"));
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", "twitch-ad-break-event");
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
		// 1 means this event fires and 2 means it does not.
		if(config instanceof ClientEvent event) {
			for(String name : names) {
				if(event.getName().equalsIgnoreCase(name)) {
					return 1;
				}
			}
		}
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int x, int y, int id, int colorIndex, int columns) {
		FormRow pane = new FormRow(this);
		pane.addLabel(4, Messages.getMessage("OnTwitchAdBreakEvent.event_label"));
		return pane;
	}

}
