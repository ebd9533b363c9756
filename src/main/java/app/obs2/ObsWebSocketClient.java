package app.obs2;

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

/**
 * A JSR 356 client endpoint for the OBS websocket that forwards traffic to an ObsClientListener.
 */
@ClientEndpoint
public class ObsWebSocketClient {

    /**
     * Inner variables
     **/
    Session session = null;
    boolean closed = false;

    /**
     * Listener for managing messages and connection changes
     **/
    private ObsClientListener listener;

    /**
     * Constructor
     **/
    public ObsWebSocketClient(URI endpointURI, ObsClientListener listener) {

        // Assign listener (class connecting)
        this.listener = listener;

        // Connect socket
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.connectToServer(this, endpointURI);
        } catch (DeploymentException e) {
            closed = true;
            listener.onError(90001, e.getMessage());
        } catch (Exception e) {
            closed = true;
            Logger.getInstance().logError("OBS","Connecting WebSocket failed (General): " + e.getMessage());
            listener.onError(90002, e.getMessage());
        }
    }

    /**
     * send request messages
     **/
    @OnOpen
    public void onOpen(Session userSession) {

        // First contact: save session
        this.session = userSession;
        this.closed = false;

        // Make initial request (request if authentication is required)
        ObsRequest request = new ObsRequest("GetAuthRequired");

        // Inform listener about this new request
        if (listener != null) listener.onRequest(request);

        // Log for debugging
        Logger.getInstance().logInfoOrError("OBS","Connected: trying to authenticate",true); 

        // Pass request on to socket connection
        this.session.getAsyncRemote().sendText(request.toJsonString());
    }

    /**
     * Socket is closing
     **/
    @OnClose
    public void onClose(Session userSession, CloseReason reason) {
        Logger.getInstance().logInfoOrError("OBS","OBS is closing down: " + reason.getReasonPhrase(), true); 
        this.session = null;
        this.closed = true;
    }

    /**
     * Received messages to this socket
     **/
    @OnMessage
    public void onMessage(String message) {

        // Ignore if closing
        if (this.closed) {
            return;
        }

        // Pass message on to listener
        if (listener != null) listener.onMessage(message);
    }

    /**
     * Send message using this socket (if not closed)
     **/
    public void send(String message) {

        // Ignore if closing
        if (this.closed) {
            return;
        }

        // Safe check for existing session object
        if (session != null) {
            session.getAsyncRemote().sendText(message);
        } else {
            // Inform listener that there is no session
            listener.onClosed();
        }
    }

    /**
     * Disconnect client
     */
    public void disconnect() {
        // Close errors are ignored because the client is marked closed regardless.
        try {
            if (session != null) session.close();
        } catch (IOException ignored) {
        }
        session = null;
        this.closed = true;
    }

    /**
     * Returns boolean if this socket is/was in a closing state
     **/
    public boolean isClosed() {
        return closed;
    }
}
