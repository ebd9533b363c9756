/*
 * Holds one enabled flag under the label ChatEmoteOnlyEvent.eventType; the constructor argument
 * always replaces the false initializer.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.ChatEmoteOnlyEvent;

public class FollowersOnlyEvent extends Config
{
	private boolean enabled = false;

	public FollowersOnlyEvent(boolean enabled)
	{
		setLabel(ChatEmoteOnlyEvent.eventType);
		this.enabled = enabled;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
}
