package app.resource.tree.events;

/**
 * A raw command text that StreamlabsConnection writes to Streamlabs Desktop as it is.
 */
public class NewStreamlabsObsCommand {

	public String payload;

	public NewStreamlabsObsCommand(String payload) {
		this.payload = payload;
	}
}
