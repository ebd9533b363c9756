/*
 * Callbacks through which the WebSocket client hands over OBS handshake completion, events,
 * responses and outgoing text.
 */
package app.obs.items;

public interface ObsMessageListener {
	 void onIdentified();
	 void onEvent(ObsMessage msg);
	 /**
	  * Receives both single request responses and batch responses.
	  */
	 void onResponse(ObsMessage msg);
	 /**
	  * Receives the raw JSON text when the client has no open session to send it on.
	  */
	 void onOutgoingMessage(String message);
}
