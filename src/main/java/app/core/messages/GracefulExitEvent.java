package app.core.messages;

/**
 * Bus event: request to exit the app gracefully (stop plugins and servers, then exit).
 */
public class GracefulExitEvent {
}
