/*
 * Callback interface for receiving one raw text message as a string.
 */
package app.twitch;

public interface MessageListener2 {

	public void receive(String message);

}
