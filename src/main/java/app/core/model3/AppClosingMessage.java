package app.core.model3;

/**
 * Bus event type for listeners to the app closing: EmptyModelC and the AppClosingEvent classes.
 */
public interface AppClosingMessage {
}
