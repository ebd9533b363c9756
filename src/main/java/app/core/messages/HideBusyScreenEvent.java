package app.core.messages;

/**
 * Bus event type: a busy task announced by a ProgressMessage is over (BusyTaskDoneEvent,
 * ProgressDoneMessage, PagesUpdatedEvent).
 */
public interface HideBusyScreenEvent {
}
