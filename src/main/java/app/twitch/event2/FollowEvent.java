/*
 * Keeps only the follower's name, stored before the label is set; no accessor exposes the name.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.TwitchFollowingEvent;

/**
 * Event object whose label comes from TwitchFollowingEvent.actionType.
 */
public class FollowEvent extends Config
{
	private String followerName;

	public FollowEvent(String followerName)
	{
		this.followerName = followerName;
		setLabel(TwitchFollowingEvent.actionType);
	}
}
