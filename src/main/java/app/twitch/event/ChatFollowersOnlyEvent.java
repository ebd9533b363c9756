package app.twitch.event;

import app.core.config.Config;
import app.twitch.event2.SubscribersOnlyEvent;

/**
 * Event that fires when the chat's followers-only mode is switched to the configured state. The chat client
 * posts the change as a SubscribersOnlyEvent labelled with this eventType.
 */
public class ChatFollowersOnlyEvent extends ChatModeEvent{

	public static String eventType = "TWITCH_CHAT_FOLLOWERS_ONLY_EVENT";

	public ChatFollowersOnlyEvent() {
		super(eventType, "On Chat Followers Only Event", "Twitch.MenuItem_twitch_chat_followers_only_event", "twitch-chat-followers-only-event", "OnTwitchChatFollowersOnlyEvent.event_label");
	}

	@Override
	protected Boolean stateOf(Config config) {
		return config instanceof SubscribersOnlyEvent event ? event.isEnabled() : null;
	}

}
