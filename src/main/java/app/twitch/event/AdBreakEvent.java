package app.twitch.event;

/**
 * Event with no settings that fires when an ad break starts: it matches the client events named "AdBreakEvent".
 */
public class AdBreakEvent extends ClientNamedEvent{

	public static String eventType = "TWITCH_AD_BREAK_EVENT";

	public AdBreakEvent() {
		super(eventType, "On Ad Break Event", "Twitch.MenuItem_twitch_ad_break_event", "twitch-ad-break-event", "OnTwitchAdBreakEvent.event_label",
				"AdBreakEvent");
	}

}
