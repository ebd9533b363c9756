/*
 * Receives events and leveled messages with optional parameters.
 */
package app.core.events;

public interface Sink
{
	void accept(Object event);

	void report(int level, String message, Object params);
}
