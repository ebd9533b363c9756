package app.core.messages;

/**
 * Bus event type: bring the main window back to front (RestoreStageMessage, ShowAppEvent).
 */
public interface RestoreStageEvent {
}
