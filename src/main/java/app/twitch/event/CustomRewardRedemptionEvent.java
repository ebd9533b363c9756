package app.twitch.event;

/**
 * Event with no settings that fires when a viewer redeems a custom reward: it matches the client events named "CustomRewardRedeemedEvent".
 */
public class CustomRewardRedemptionEvent extends ClientNamedEvent{

	public static String eventType = "TWITCH_CUSTOM_REWARD_REDEMPTION_EVENT";

	public CustomRewardRedemptionEvent() {
		super(eventType, "On Custom Reward Redemption Event", "Twitch.MenuItem_twitch_custom_reward_redemption_event", "twitch-custom-reward-redemption-event", "OnTwitchCustomRewardRedemptionEvent.event_label",
				"CustomRewardRedeemedEvent");
	}

}
