/*
 * Wraps a reason string; the constructor argument replaces the empty initializer.
 */
package app.twitch.event2;

public class ReasonText
{
	private String text = "";

	public ReasonText(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
