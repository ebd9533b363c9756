/*
 * Wraps a JSON string; the constructor argument replaces the "{}" initializer.
 */
package app.twitch.event2;

public class JsonPayload
{
	private String json = "{}";

	public JsonPayload(String json)
	{
		this.json = json;
	}

	public String getJson()
	{
		return json;
	}
}
