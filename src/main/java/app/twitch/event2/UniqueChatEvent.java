/*
 * Holds one enabled flag under the label ChatSubOnlyModeEvent.eventType; the constructor argument
 * always replaces the false initializer.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.ChatSubOnlyModeEvent;

public class UniqueChatEvent extends Config
{
	private boolean enabled = false;
	
	public UniqueChatEvent(boolean enabled)
	{
		setLabel(ChatSubOnlyModeEvent.eventType);
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
