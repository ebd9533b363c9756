/*
 * Callbacks through which a websocket client reports errors, incoming messages, closing and
 * requests.
 */
package app.obs2;

public interface ObsClientListener {
    void onError(int errCode, String message);
    void onMessage(String messageText);
    void onClosed();
    void onRequest(ObsRequest request);
}
