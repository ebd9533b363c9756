package app.core.messages;

/**
 * Bus event type: a backup has been written (EmptyModelD).
 */
public interface BackupDoneEvent {
}
