package app.core.messages;

/**
 * Bus event type: bring the main window back to front (EmptyModelI, ShowAppEvent).
 */
public interface RestoreStageEvent {
}
