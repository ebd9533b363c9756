/*
 * Wraps a message string; the constructor argument replaces the empty initializer.
 */
package app.twitch.event2;

public class MessageText
{
	private String text = "";

	public MessageText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
