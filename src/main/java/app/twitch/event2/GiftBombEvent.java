package app.twitch.event2;

import app.core.config.Config;
import app.twitch.event.GiftSubBombEvent;

/**
 * Holds a gift sub bomb's gifter, gift count, tier and sender count; any number that fails to parse
 * is stored as -1.
 */
public class GiftBombEvent extends Config
{
	private String gifterName;
	
	private int giftCount;
	private int tier;
	private int senderCount;
	
	public GiftBombEvent()
	{
		setLabel(GiftSubBombEvent.eventType);
	}
	
	/**
	 * The gifter name is kept apart from the inherited label set through setLabel.
	 */
	public void setGifterName(String gifterName)
	{
		this.gifterName = gifterName;
	}
	
	public int getGiftCount() 
	{
		return giftCount;
	}

	/**
	 * A null or non-numeric value sets the count to -1, so -1 means unparsed, not a real count.
	 */
	public void setGiftCount(String value) 
	{
		try
		{
			giftCount = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			giftCount = -1;
		}
	}
	
	public int getTier() 
	{
		return tier;
	}

	/**
	 * A null or non-numeric value sets the tier to -1.
	 */
	public void setTier(String value) 
	{
		try
		{
			tier = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			tier = -1;
		}
	}
	
	/**
	 * A null or non-numeric value sets the sender count to -1; this value has no getter here.
	 */
	public void setSenderCount(String value) 
	{
		try
		{
			this.senderCount = Integer.parseInt(value.trim());
		}
		catch (Exception ex)
		{
			this.senderCount = -1;
		}
	}
}
