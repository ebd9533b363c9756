package app.resource.tree.events;

/**
 * Posted by StreamlabsConnection each time its socket to Streamlabs Desktop is connected.
 */
public class StreamlabsConnectionEstablishedMsg {
}
