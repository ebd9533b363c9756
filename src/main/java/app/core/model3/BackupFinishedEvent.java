package app.core.model3;

import app.core.messages.BackupDoneEvent;
import app.core.messages.BackupDoneMessage;

/**
 * Bus event: a backup has been written.
 */
public class BackupFinishedEvent implements BackupDoneEvent, BackupDoneMessage {
}
