package app.obs.events;

/**
 * Asks for the OBS connection to be started again.
 */
public class ChatStateKeys {
}
