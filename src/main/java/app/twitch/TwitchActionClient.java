package app.twitch;

import app.core.log.Logger;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;

/**
 * Short-lived connection: it logs in, joins the given channel, sends one command once the tags
 * capability is acknowledged, then closes.
 */
@ClientEndpoint
public class TwitchActionClient {

	Session session = null;
	private MessageListener2 listener;

	boolean closed = false;
	private boolean ackReceived = false;

	private String command;
	private String channel;

	public TwitchActionClient(String channel, String command) throws DeploymentException {

		this.command = command;
		this.channel = channel;

		try {
			ContainerProvider.getWebSocketContainer().connectToServer(this, new URI("wss://irc-ws.chat.twitch.tv:443"));

		} catch (DeploymentException e) {
			Logger.getInstance().logError("Twitch", "Connecting Twitch WebSocket: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			Logger.getInstance().logError("Twitch", "Twitch WebSocket error: " + e.getMessage());
		}

	}

	@OnOpen
	public void onOpen(Session session) {
		Logger.getInstance().logInfo("Twitch", "Twitch connected for action (channel specific)");

		// Get session and WebSocket connection
		this.session = session;

		closed = false;

		// Send credentials
		this.sendMessage("PASS oauth:" + TwitchApi.getChatToken());
		this.sendMessage("NICK " + TwitchApi.getUsername()); // username of the bot or user. All will be converted to lower
																// case.
	}

	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		Logger.getInstance().logInfo("Twitch", "Twitch closing after action");
		this.session = null;
		closed = true;

		this.close(); // make sure all is closed if this end point closes
	}

	@OnMessage
	public void onMessage(String message) {

		if (!message.contains("PING :")) {
			Logger.getInstance().logInfo("Twitch", "Twitch Chat message received (Channel Specific): " + message);
		}

		// Processing goes on after close, but the closed check below ends it.
		if (message.contains("NOTICE * :Login authentication failed") && !message.contains("PRIVMSG")) {
			TwitchApi.notifyError("Chat Authentication failed. "
					+ "Are you sure the credentials you filled in are correct? Please re-auth your Twitch account.");
			this.close(); // this connection is dead in the water
		}

		// The command was already acknowledged, so the socket can end
		if (ackReceived) {
			System.out.println("Command send and feedback, ending socket...");
			this.close();
		}

		if (closed == true) {
			return;
		}

		// If a listener is present, first let the listener receive the message
		if (listener != null) {
			// The listener sees every message before this class handles it, including the ones
			// that lead to the command being sent.
			listener.receive(message);
		}

		if (message.contains("tmi.twitch.tv 376")) {
			this.sendMessage("JOIN #" + channel);
		} else if (message.contains("End of /NAMES list")) {
			this.sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
		} else if (message.contains("ACK :twitch.tv/tags")) {
			this.sendMessage(command);

			ackReceived = true; // after twitch acks our message, we can also end the session in the onMessage event
			// The command goes out through the async sender before close; the send call does not
			// wait for delivery.
			this.close();
		} else if (message.contains("NOTICE") && message.contains("moderators")) {
			// Moderator notices are ignored
			message.contains("this channel");
		}

	}

	/**
	 * Does nothing once closed and, unlike the chat client, drops the message silently when there
	 * is no session.
	 */
	public void sendMessage(String message) {
		if (closed) {
			return;
		}

		if (message.contains("PASS oauth")) {
			Logger.getInstance().logInfo("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
		} else if (message.contains("PONG :")) {
			Logger.getInstance().logInfo("Twitch", "Twitch Chat PING PONG");
		} else {
			Logger.getInstance().logInfo("Twitch", "Twitch Chat send message: " + message);
		}

		if (session != null) {
			session.getAsyncRemote().sendText(message);
		}
	}

	/**
	 * Safe to call more than once; afterwards every send is ignored.
	 */
	public void close() {
		// Check if the session still exists. If it exists, close it (seems needed)
		try {
			if (session != null) {
				session.close();
			}
		} catch (IOException e) {
		}
		session = null;
		closed = true;
	}

}
