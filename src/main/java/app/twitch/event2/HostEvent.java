/*
 * Stores the hosting channel's name under a fixed new-host label.
 */
package app.twitch.event2;

import app.core.config.Config;

public class HostEvent extends Config
{
	private String hostChannel;
	
	public HostEvent(String hostChannel)
	{
		this.hostChannel = hostChannel;
		
		setLabel("ON_TWITCH_NEW_HOST_EVENT");
	}
}
