package app.twitch.event;

/**
 * Event with no settings that fires when the charity campaign begins, progresses or ends: it matches the client events named "CharityCampaignBeginEvent", "CharityCampaignProgressEvent", "CharityCampaignEndEvent".
 */
public class CharityCampaignEvent extends ClientNamedEvent{

	public static String eventType = "TWITCH_CHARITY_CAMPAIGN_EVENT";

	public CharityCampaignEvent() {
		super(eventType, "On Charity Campaign Event", "Twitch.MenuItem_twitch_charity_campaign_event", "twitch-charity-campaign-event", "OnTwitchCharityCampaignEvent.event_label",
				"CharityCampaignBeginEvent", "CharityCampaignProgressEvent", "CharityCampaignEndEvent");
	}

}
