package app.obs.events;

/**
 * Posted when the OBS websocket connection is established.
 */
public class ConnectedEvent {
}
