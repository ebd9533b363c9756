package app.obs.events;

/**
 * Posted when OBS accepts the websocket password.
 */
public class ObsAuthSuccessEvent {
}
