/*
 * Exposes a package-visible text field, null until same-package code assigns it.
 */
package app.twitch.event2;

public class EventPayload
{
	String text;

	public String getText()
	{
		return text;
	}	
}
