/*
 * Sink that only logs the outcome of loading the custom rewards list. It writes an info line on
 * success and the error text on failure, ignoring the code and data.
 */
package app.twitch;

import app.core.events.Sink;
import app.core.log.Logger;

class RewardsListSink implements Sink
{
    @Override
    public void accept(Object data)
    {
        Logger.getInstance().logInfo("Twitch", "Custom Rewards List updated.");
    }

    @Override
    public void report(int code, String text, Object data)
    {
        Logger.getInstance().logError("Twitch", "Could not load Custom Rewards information. Error:" +
                text);
    }
}
