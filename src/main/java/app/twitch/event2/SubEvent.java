package app.twitch.event2;

import app.core.config.Config;

/**
 * Event object for a subscription, holding its sub type and tier (kept in the months and streak
 * fields) together with the user and message.
 */
public class SubEvent extends Config
{
	private int months;
	private int streak;
	
	private String user;
	private String message;
	
	public SubEvent(String user, String message, int months, int streak)
	{
		setLabel("ON_TWITCH_NEW_SUB_EVENT");
		
		this.months = months;
		this.streak = streak;
		
		this.user = user;
		this.message = message;
	}

	public int getSubType()
	{
		return months;
	}

	public int getTier()
	{
		return streak;
	}
}
