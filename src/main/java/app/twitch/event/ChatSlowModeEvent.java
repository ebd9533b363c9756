package app.twitch.event;

import app.core.config.Config;
import app.twitch.event2.SlowModeEvent;

/**
 * Event that fires when the chat's slow mode is switched to the configured state. The chat client
 * posts the change as a SlowModeEvent labelled with this eventType.
 */
public class ChatSlowModeEvent extends ChatModeEvent{

	public static String eventType = "TWITCH_CHAT_SLOW_MODE_EVENT";

	public ChatSlowModeEvent() {
		super(eventType, "On Chat Slow Mode Event", "Twitch.MenuItem_twitch_chat_slow_mode_event", "twitch-chat-slow-mode-event", "OnTwitchChatSlowModeEvent.event_label");
	}

	@Override
	protected Boolean stateOf(Config config) {
		return config instanceof SlowModeEvent event ? event.isEnabled() : null;
	}

}
