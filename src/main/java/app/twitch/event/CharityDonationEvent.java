package app.twitch.event;

/**
 * Event with no settings that fires when a viewer donates to the charity campaign: it matches the client events named "CharityCampaignDonationEvent".
 */
public class CharityDonationEvent extends ClientNamedEvent{

	public static String eventType = "TWITCH_CHARITY_DONATION_EVENT";

	public CharityDonationEvent() {
		super(eventType, "On Charity Donation Event", "Twitch.MenuItem_twitch_charity_donation_event", "twitch-charity-donation-event", "OnTwitchCharityDonationEvent.event_label",
				"CharityCampaignDonationEvent");
	}

}
