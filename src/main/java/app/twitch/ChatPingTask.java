/*
 * Timer task that sends a PING line to the chat server through its client on each run.
 */
package app.twitch;

import java.util.TimerTask;

class ChatPingTask extends TimerTask {

	final TwitchChatClient client;

	ChatPingTask(TwitchChatClient twitchChatClient) {
		super();
		this.client = twitchChatClient;
	}

	@Override
	public void run() {
		client.sendMessage("PING :tmi.twitch.tv");
	}

}
