package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.TwitchFollowingEvent;

/**
 * Event object whose label comes from TwitchFollowingEvent.actionType.
 */
public class GameChangedEvent extends Config
{
	private String followerName;

	public GameChangedEvent(String followerName)
	{
		this.followerName = followerName;
		setLabel(TwitchFollowingEvent.actionType);
	}
}
