package app.twitch.event;

/**
 * Event with no settings that fires when the channel title, category or language changes: it matches the client events named "ChannelUpdateEvent".
 */
public class ChannelUpdateEvent extends ClientNamedEvent{

	public static String eventType = "TWITCH_CHANNEL_UPDATE_EVENT";

	public ChannelUpdateEvent() {
		super(eventType, "On Channel Update Event", "Twitch.MenuItem_twitch_channel_update_event", "twitch-channel-update-event", "OnTwitchChannelUpdateEvent.event_label",
				"ChannelUpdateEvent");
	}

}
