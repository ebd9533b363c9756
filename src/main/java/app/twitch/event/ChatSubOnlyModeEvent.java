package app.twitch.event;

import app.core.config.Config;
import app.twitch.event2.UniqueChatEvent;

/**
 * Event that fires when the chat's subscribers-only mode is switched to the configured state. The chat client
 * posts the change as a UniqueChatEvent labelled with this eventType.
 */
public class ChatSubOnlyModeEvent extends ChatModeEvent{

	public static String eventType = "TWITCH_CHAT_SUB_ONLY_MODE_EVENT";

	public ChatSubOnlyModeEvent() {
		super(eventType, "On Chat Subscribers Only Event", "Twitch.MenuItem_twitch_chat_sub_only_event", "twitch-chat-sub-only-event", "OnTwitchChatSubOnlyModeEvent.event_label");
	}

	@Override
	protected Boolean stateOf(Config config) {
		return config instanceof UniqueChatEvent event ? event.isEnabled() : null;
	}

}
