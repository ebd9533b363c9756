/*
 * Holds one enabled flag under the label ChatFollowersOnlyEvent.eventType; the constructor
 * argument always replaces the false initializer.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.ChatFollowersOnlyEvent;

public class SubscribersOnlyEvent extends Config
{
	private boolean enabled = false;
	
	public SubscribersOnlyEvent(boolean enabled)
	{
		setLabel(ChatFollowersOnlyEvent.eventType);
		this.enabled = enabled;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}
}
