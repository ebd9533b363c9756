package app.core.model3;

/**
 * Bus event type for listeners to the app closing: AppShutdownEvent and the AppClosingEvent classes.
 */
public interface AppClosingMessage {
}
