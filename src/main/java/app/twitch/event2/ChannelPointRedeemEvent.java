/*
 * Records which user redeemed which channel point reward under a fixed redeem label; only the
 * reward name can be read back.
 */
package app.twitch.event2;

import app.core.config.Config;

public class ChannelPointRedeemEvent extends Config
{
	private String userName;
	private String rewardName;

	public ChannelPointRedeemEvent(String userName, String rewardName)
	{
		this.userName   = userName;
		this.rewardName = rewardName;
		
		setLabel("ON_TWITCH_CHANNEL_POINT_REDEEM_EVENT");
	}

	public String getRewardName()
	{
		return rewardName;
	}
}
