package app.core.messages;

/**
 * Bus event type: a backup has been written (BackupFinishedEvent).
 */
public interface BackupDoneEvent {
}
