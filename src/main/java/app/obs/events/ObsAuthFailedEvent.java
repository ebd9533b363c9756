package app.obs.events;

/**
 * Posted when OBS rejects the websocket password.
 */
public class ObsAuthFailedEvent {
}
