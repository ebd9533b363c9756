package app.obs.items;

import app.core.log.Logger;
import app.core.utilities.Pref;
import app.obs.events.ObsAuthFailedEvent;
import app.obs.events.ObsAuthSuccessEvent;
import app.obs2.ObsManager;
import app.util.EventBusHolder;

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
public class ObsWebSocketClient {
	Session session = null;
	boolean closed = false;
	private ObsMessageListener listener;
	
	/**
	 * Connects at construction time; on failure the client stays closed and sendMessage drops
	 * everything, so callers should check isClosed.
	 */
	public ObsWebSocketClient(URI endpointURI, ObsMessageListener listener) {
		this.listener = listener;
		try {
			WebSocketContainer container = ContainerProvider.getWebSocketContainer();
			container.connectToServer(this, endpointURI);
		} catch(DeploymentException ex) {
			closed = true; // not logged here
		} catch(Exception ex) {
			closed = true;
			Logger.getInstance().logError("OBS", "Connecting WebSocket failed (General): " + ex.getMessage());
		}
	}
	
	@OnOpen
	public void onOpen(Session session) {
		// when onOpen is called, now we know a websocket has been created
		this.session = session;
		closed = false;
	}
	
	@OnClose
	public void onClose(Session session, CloseReason closeReason) {
		// The close reason phrase is matched as text, so a change in the server wording makes an
		// authentication failure fall through to the generic log path.
		if(closeReason.getReasonPhrase().contains("Authentication failed")) {
			EventBusHolder.getBus().post(new ObsAuthFailedEvent());
			ObsManager.showAuthFailedNotice();
		} else
			Logger.getInstance().logError("OBS", "Connection lost: " + closeReason.getReasonPhrase());
		this.session = null;
		closed = true;
	}
	
	@OnMessage
	public void onMessage(String message) {
		// Skip frequently polled responses so they do not flood the log
		if(!message.contains("GetSourceScreen") && !message.contains("GetStats") && !message.contains("GetRecordStatus") && !message.contains("GetStreamStatus"))
			Logger.getInstance().logInfo("OBS", "Incoming message: " + message);
		// if the connection is closed or in progress, do not accept messages
		if(closed)
			return;
		// fetch the message object
		if(listener != null) {
			try {
				// parse the message object
				ObsMessage msg = new ObsMessage(message);
				// Opcode 0 is Hello, 2 is Identified, 5 is Event, 7 is RequestResponse and 9 is
				// RequestBatchResponse; the client only sends 1 (Identify) and 6 (Request).
				switch(msg.getOpCode()) {
					case 0 -> this.handleHello(msg);
					case 2 -> this.handleIdentified(msg);
					case 5 -> this.handleEvent(msg);
					case 7 -> this.handleRequestResponse(msg);
					case 9 -> this.handleBatchResponse(msg);
					default -> {} // ignore all others
				}
			} catch(Exception ex) {
				Logger.getInstance().logError("OBS", "Incoming message error: " + ex.getMessage());
				Logger.getInstance().logError("OBS", "Could not read incoming message: " + message);
			}
		}
	}
	
	private void handleHello(ObsMessage msg) {
		// we received a hello message from the server. Starts the connection. Next step is to get Identified.
		// Note Obs could require authentication here, so we use the password for that before Identify is sent.
		ObsMessage response = new ObsMessage(1);
		if(msg.hasAuthentication()) {
			// take the password from the preferences
			String pass = Pref.getInstance().getObsWebsocketPassword();
			String salt = msg.getAuthSalt();
			String challenge = msg.getAuthChallenge();
			// Send the response to the server as authentication
			String base64Secret = ObsManager.sha256Base64(ObsManager.sha256Base64(pass + salt) + challenge);
			response.putData("authentication", base64Secret);
		}
		this.sendMessage(response.toString()); // sending direct here
	}
	
	private void handleIdentified(ObsMessage msg) {
		// we received an identified message from the server. This means our connection was accepted.
		// Now identify has been done, start interaction, let the OBS manager here know by calling the events.
		listener.onIdentified();
		EventBusHolder.getBus().post(new ObsAuthSuccessEvent());
		// Reset a possible authorization failure state
		ObsManager.clearAuthFailure();
	}
	
	private void handleEvent(ObsMessage msg) {
		listener.onEvent(msg);
	}
	
	private void handleRequestResponse(ObsMessage msg) {
		listener.onResponse(msg);
	}
	
	private void handleBatchResponse(ObsMessage msg) {
		listener.onResponse(msg);
	}
	
	/**
	 * A closed client drops messages silently; with no session yet, the message is handed back to
	 * the listener.
	 */
	public void sendMessage(String message) {
		if(closed)
			return;
		if(session != null) {
			// send via websocket
			session.getAsyncRemote().sendText(message);
		} else {
			// no session, hand the message back to the listener
			listener.onOutgoingMessage(message);
		}
	}
	
	public void close() {
		try {
			if(session != null)
				session.close();
		} catch (IOException e) {}
		this.session = null;
		closed = true;
	}
	
	public boolean isClosed() {
		return this.closed;
	}
}
