package app.core.messages;

/**
 * Bus event type: a backup has been written (EmptyModelD), as the settings window names it.
 */
public interface BackupDoneMessage {
}
