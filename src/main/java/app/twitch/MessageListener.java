/*
 * Callback to which IrcSocket passes each received line while the socket is open.
 */
package app.twitch;

public interface MessageListener {
	void onLine(final String line);
}
