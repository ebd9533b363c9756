/*
 * Labels itself as a bits event and stores a user name and bit count; only bits has a getter.
 */
package app.twitch.event2;

import app.core.config.Config;

public class BitsEvent extends Config
{
	private String userName;
	private int    bits;
	
	public BitsEvent(String userName, int bits)
	{
		this.userName = userName;
		this.bits = bits;
		
		setLabel("ON_TWITCH_BITS_EVENT");
	}

	public int getBits()
	{
		return bits;
	}
}
