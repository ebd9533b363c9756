/*
 * Callback that ConnectionReader invokes with each line it reads.
 */
package app.core.connection;

public interface MessageListener {
    public void onMessage(String message);
}
