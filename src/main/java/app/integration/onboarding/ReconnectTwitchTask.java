/*
 * Timer task run once the chat token settles. A non-blank result from fetchAndStoreUserInfo counts
 * as success. Only then does it post the connected, reason, reconnect and disconnected events in
 * that order and start the chat listener. A blank result does nothing.
 */
package app.integration.onboarding;

import app.twitch.TwitchApi;
import app.twitch.event2.ReasonText;
import app.twitch.event2.EventSubDisconnectedEvent;
import app.twitch.event2.ReconnectEvent;
import app.twitch.event2.TwitchConnectedMsg;
import app.util.EventBusHolder;

import java.util.TimerTask;

class ReconnectTwitchTask extends TimerTask {
    @Override
    public void run() {
        System.err.println("Reconnecting Twitch");
        String ok = TwitchApi.fetchAndStoreUserInfo();
        if(!ok.isBlank()) {
            EventBusHolder.getBus().post(new TwitchConnectedMsg());
            EventBusHolder.getBus().post(new ReasonText("-999"));
            EventBusHolder.getBus().post(new ReconnectEvent());
            EventBusHolder.getBus().post(new EventSubDisconnectedEvent());
            TwitchApi.startChatListener();
        }
    }
}
