package app.twitch.event;

import app.core.config.Config;
import app.twitch.event2.FollowersOnlyEvent;

/**
 * Event that fires when the chat's emote-only mode is switched to the configured state. The chat client
 * posts the change as a FollowersOnlyEvent labelled with this eventType.
 */
public class ChatEmoteOnlyEvent extends ChatModeEvent{

	public static String eventType = "TWITCH_CHAT_EMOTE_ONLY_EVENT";

	public ChatEmoteOnlyEvent() {
		super(eventType, "On Chat Emote Only Event", "Twitch.MenuItem_twitch_chat_emote_only_event", "twitch-chat-emote-only-event", "OnTwitchChatEmoteOnlyEvent.event_label");
	}

	@Override
	protected Boolean stateOf(Config config) {
		return config instanceof FollowersOnlyEvent event ? event.isEnabled() : null;
	}

}
