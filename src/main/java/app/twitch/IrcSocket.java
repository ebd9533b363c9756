/*
 * Opens a short-lived WebSocket chat connection that logs in, waits for the end of the server
 * welcome, sends one given command line and then closes. The constructor connects; onOpen sends
 * PASS and NICK using the token and username from TwitchApi. onMessage forwards lines to an
 * optional listener and sends the command once the "376" reply arrives. session and closed are
 * shared by the callbacks and sendMessage, which drops messages once closed is set.
 */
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
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class IrcSocket {
	
	Session session = null;
	private MessageListener listener;
	boolean closed = false;
    private String command;
    private boolean joined = false;
	
	/**
	 * DeploymentException is logged and rethrown. Other connection errors are only logged, so the
	 * constructor then returns an object whose session stays null.
	 */
	public IrcSocket(String command) throws DeploymentException {
        this.command = command;

		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
		    container.connectToServer(this, new URI("wss://irc-ws.chat.twitch.tv:443"));
		}
		catch(DeploymentException x) {
			Logger.getInstance().logError("Twitch", "Connecting Twitch WebSocket: " + x.getMessage());
			throw x;
		}
		catch(Exception x) {
			Logger.getInstance().logError("Twitch", "Twitch WebSocket error: " + x.getMessage());
		}
	}
	
	@OnOpen
	public void onOpen(Session session) {
		Logger.getInstance().logInfo("Twitch", "Twitch connected for action");
		this.session = session;
		closed = false;
		// IRC login expects PASS before NICK, so the order of these two sends matters.
		sendMessage("PASS oauth:" + TwitchApi.getChatToken());
		sendMessage("NICK " + TwitchApi.getUsername());
	}
	
	@OnClose
	public void onClose(Session session, CloseReason reason) {
		Logger.getInstance().logInfo("Twitch", "Twitch closing after action");
		this.session = null;
		closed = true;
		disconnect();
	}

    /**
     * Messages received from Twitch as response to chatbot action.
     * @param line What was received.
     */
	@OnMessage
	public void onMessage(String line) {
		// PING lines are kept out of the log.
		if(!line.contains("PING :"))
			Logger.getInstance().logInfo("Twitch", "Twitch Chat message received: " + line);
		if(line.contains("NOTICE * :Login authentication failed")) {
			TwitchApi.notifyError("Chat Authentication failed. Are you sure the credentials you filled in are " +
					"correct? Please re-auth your Twitch account.");
			disconnect();
		}

		// joined becomes true only after the command was sent, and that step already disconnects.
		// This branch closes again if any later line still arrives.
		if(joined){
            System.out.println ("Command send and feedback, ending socket...");
            disconnect();
        }

		if(closed)
			return;
		if(listener != null) {
			listener.onLine(line);
		}
		// 376 is the numeric reply that ends the welcome, the first point where the login is
		// accepted. The command is sent, joined is marked and the socket is closed at once.
		if(line.contains("tmi.twitch.tv 376")){
			// The command string is sent as the raw command line.
			sendMessage(command);
			joined = true;
			disconnect();
		}

	}
	
	public void sendMessage(final String message) {
		if(closed)
			return;
		// The PASS line carries the token, so only a masked text is logged for it.
		if(message.contains("PASS oauth"))
			Logger.getInstance().logInfo("Twitch", "Twitch sendMessage: PASS oauth: --REMOVED_IN_LOGGING--");
		else if(message.contains("PONG :"))
			Logger.getInstance().logInfo("Twitch", "Twitch Chat PING PONG");
		else
			Logger.getInstance().logInfo("Twitch", "Twitch Chat send message: " + message);
		if(session != null){
			session.getAsyncRemote().sendText(message);
		}
	}
	
	/**
	 * Close errors are ignored, and session and closed are reset regardless. disconnect can
	 * therefore be called repeatedly, for example by onClose after an earlier disconnect.
	 */
	public void disconnect() {
		try {
			if(session != null)
				session.close();
		} catch (IOException e) {
		}
		session = null;
		closed = true;
	}

}
