/*
 * Timer task that sends a JSON PING message through the given TwitchPubSub each time the timer
 * runs it.
 */
package app.twitch;

import java.util.TimerTask;

class PingTask extends TimerTask
{
    private final TwitchPubSub pubSub;

    PingTask(TwitchPubSub pubSub)
    {
        super();
        this.pubSub = pubSub;
    }

    @Override
    public void run()
    {
        pubSub.sendMessage("{\"type\": \"PING\"}");
    }
}
