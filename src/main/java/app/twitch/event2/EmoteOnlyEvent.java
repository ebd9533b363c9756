/*
 * Holds one enabled flag under the label ChatUniqueModeEvent.eventType; the constructor argument
 * always replaces the false initializer.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.ChatUniqueModeEvent;

public class EmoteOnlyEvent extends Config
{
	private boolean enabled = false;

	public EmoteOnlyEvent(boolean enabled)
	{
		setLabel(ChatUniqueModeEvent.eventType);
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
