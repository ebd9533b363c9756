package app.twitch.event;

import app.core.config.Config;
import app.twitch.event2.EmoteOnlyEvent;

/**
 * Event that fires when the chat's unique chat mode is switched to the configured state. The chat client
 * posts the change as a EmoteOnlyEvent labelled with this eventType.
 */
public class ChatUniqueModeEvent extends ChatModeEvent{

	public static String eventType = "TWITCH_CHAT_UNIQUE_MODE_EVENT";

	public ChatUniqueModeEvent() {
		super(eventType, "On Chat Unique Mode Event", "Twitch.MenuItem_twitch_chat_unique_mode_event", "twitch-chat-unique-mode-event", "OnTwitchChatUniqueModeEvent.event_label");
	}

	@Override
	protected Boolean stateOf(Config config) {
		return config instanceof EmoteOnlyEvent event ? event.isEnabled() : null;
	}

}
