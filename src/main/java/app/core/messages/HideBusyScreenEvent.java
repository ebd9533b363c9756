package app.core.messages;

/**
 * Bus event type: a busy task announced by a ProgressMessage is over (EmptyModelF,
 * ProgressDoneMessage, PagesUpdatedEvent).
 */
public interface HideBusyScreenEvent {
}
