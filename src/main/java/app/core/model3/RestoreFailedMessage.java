package app.core.model3;

import app.core.messages.RestoreFailedEvent;

/**
 * Bus event: the running copy could not be restored.
 */
public class RestoreFailedMessage implements RestoreFailedEvent {
}
