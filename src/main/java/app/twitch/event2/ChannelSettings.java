package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.GiftSubBombEvent;

/**
 * Holds numeric reward settings parsed from text; any value that fails to parse is stored as -1.
 */
public class ChannelSettings extends Config
{
	private String label;
	
	private int costValue;
	private int maxPerStream;
	private int cooldown;
	
	public ChannelSettings()
	{
		setLabel(GiftSubBombEvent.eventType);
	}
	
	/**
	 * Sets this class's own label field, which is separate from the inherited label set through
	 * setLabel.
	 */
	public void setLabel2(String label)
	{
		this.label = label;
	}
	
	public int getCostValue() 
	{
		return costValue;
	}

	/**
	 * A null or non-numeric value sets the cost to -1, so -1 means unparsed, not a real cost.
	 */
	public void setCostValue(String value) 
	{
		try
		{
			costValue = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			costValue = -1;
		}
	}
	
	public int getMaxPerStream() 
	{
		return maxPerStream;
	}

	/**
	 * A null or non-numeric value sets the limit to -1.
	 */
	public void setMaxPerStream(String value) 
	{
		try
		{
			maxPerStream = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			maxPerStream = -1;
		}
	}
	
	/**
	 * A null or non-numeric value sets the cooldown to -1; this value has no getter here.
	 */
	public void setCooldown(String value) 
	{
		try
		{
			this.cooldown = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			this.cooldown = -1;
		}
	}
}
