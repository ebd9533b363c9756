package app.twitch.event2;

import app.core.config.Config;

/**
 * Event object for a subscription, holding its sub type and tier together with the user and the
 * recipient.
 */
public class SubEvent extends Config
{
	private int subType;
	private int tier;
	
	private String user;
	private String recipient;
	
	public SubEvent(String user, String recipient, int subType, int tier)
	{
		setLabel("ON_TWITCH_NEW_SUB_EVENT");
		
		this.subType = subType;
		this.tier = tier;
		
		this.user = user;
		this.recipient = recipient;
	}

	public int getSubType()
	{
		return subType;
	}

	public int getTier()
	{
		return tier;
	}
}
