package app.core.messages;

/**
 * Bus event type: a running copy could not be restored (RestoreFailedMessage).
 */
public interface RestoreFailedEvent {
}
