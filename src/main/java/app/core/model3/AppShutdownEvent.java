package app.core.model3;

/**
 * Bus event: the app is closing.
 */
public class AppShutdownEvent implements AppClosingMessage {
}
