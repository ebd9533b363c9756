package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.TwitchFollowingEvent;

/**
 * Event object whose label comes from TwitchFollowingEvent.actionType.
 */
public class GameChangedEvent extends Config
{
	private String gameName;

	public GameChangedEvent(String gameName)
	{
		this.gameName = gameName;
		setLabel(TwitchFollowingEvent.actionType);
	}
}
