package app.core.messages;

/**
 * Bus event type: a backup has been written (BackupFinishedEvent), as the settings window names it.
 */
public interface BackupDoneMessage {
}
