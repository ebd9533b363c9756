package app.core.model3;

import app.core.messages.RestoreStageEvent;

/**
 * Bus event: show the main window again.
 */
public class RestoreStageMessage implements RestoreStageEvent {
}
