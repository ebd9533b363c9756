/*
 * Timer task that sends the PASS and NICK login lines again if its client's joined flag is still
 * false. TwitchChatClient schedules it once, ten seconds after the socket opens.
 */
package app.twitch;

import app.core.log.Logger;

import java.util.TimerTask;

class JoinRetryTask extends TimerTask {

    final TwitchChatClient client;

    JoinRetryTask(TwitchChatClient twitchChatClient) {
        super();
        this.client = twitchChatClient;
    }

    @Override
    public void run() {
        // Send the credentials again if the channel has not been joined yet
        if (!client.joined.get()) {
            Logger.getInstance().logInfo("Twitch", "Twitch trying to complete join sequence second time...");
            client.sendMessage("PASS oauth:" + TwitchApi.getChatToken());
            client.sendMessage("NICK " + TwitchApi.getUsername());
        }
    }

}
