/*
 * Stores the raider's name and viewer count under a fixed raid label, keeping the count as an
 * unparsed string.
 */
package app.twitch.event2;

import app.core.config.Config;

public class RaidEvent extends Config
{
	private String raiderName;
	private String viewerCount;
	
	public RaidEvent(String raiderName, String viewerCount)
	{
		this.viewerCount = viewerCount;
		this.raiderName = raiderName;
		
		setLabel("ON_TWITCH_NEW_RAID_EVENT");
	}
}
