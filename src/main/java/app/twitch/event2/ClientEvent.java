/*
 * Names an event and keeps a StringMap payload, which getInfo returns in place of the inherited
 * info; only the three-argument constructor sets a label.
 */
package app.twitch.event2;

import app.core.config.Config;
import app.core.model4.StringMap;

public class ClientEvent extends Config
{
	private String name;
	protected StringMap payload; 
	
	public ClientEvent(String name, StringMap payload)
	{
		this.name = name;
		this.payload = payload;
	}
	
	public ClientEvent(String name, String label, StringMap payload)
	{
		this.name = name;
		this.payload = payload;
		setLabel(label);
	}

	public String getName()
	{
		return name;
	}
	
	@Override
	public StringMap getInfo() 
	{
		return payload;
	}
}
