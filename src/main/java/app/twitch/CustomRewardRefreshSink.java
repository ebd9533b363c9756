package app.twitch;

import app.core.events.Sink;
import app.core.log.Logger;
import app.settings.events2.RefreshEvent;
import app.util.EventBusHolder;

/**
 * Reacts to a reward change reported by Twitch by asking the settings to reload.
 */
class CustomRewardRefreshSink implements Sink
{
    /**
     * The EventSub client this sink was created by.
     */
    private final EventSubClient client;

    /**
     * Creates the sink for the given EventSub client.
     *
     * @param client The owning EventSub client.
     */
    CustomRewardRefreshSink(EventSubClient client)
    {
        super();
        this.client = client;
    }

    @Override
    public void accept(Object data)
    {
        Logger.getInstance().logInfo("Twitch", "Twitch Sided change in the Custom Rewards. Custom Rewards List updated.");
        // Posts a refresh so listeners reload the rewards; the false flag is passed unchanged.
        EventBusHolder.getBus().post(new RefreshEvent(false));
    }

    @Override
    public void report(int code, String text, Object data)
    {
        Logger.getInstance().logError("Twitch", "Twitch Sided change in the Custom Rewards. Could not refresh " +
                "information. Error:\n" + text);
    }
}
