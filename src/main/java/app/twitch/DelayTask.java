/*
 * Timer task that blocks its timer thread for one second on each run; it keeps a reference to its
 * chat client.
 */
package app.twitch;

import app.util.ThreadUtils;

import java.util.TimerTask;

class DelayTask extends TimerTask {

    final TwitchChatClient client;

    DelayTask(TwitchChatClient twitchChatClient) {
        super();
        this.client = twitchChatClient;
    }

    @Override
    public void run() {
        ThreadUtils.sleep(1000L);
    }

}
