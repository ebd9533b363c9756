/*
 * Holds one enabled flag under the label ChatSlowModeEvent.eventType; the constructor argument
 * always replaces the false initializer.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.ChatSlowModeEvent;

public class SlowModeEvent extends Config
{
	private boolean enabled = false;
	public SlowModeEvent(boolean enabled)
	{
		setLabel(ChatSlowModeEvent.eventType);
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
