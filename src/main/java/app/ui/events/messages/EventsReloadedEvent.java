package app.ui.events.messages;

/**
 * Posted on the event bus once the global events have been reloaded after startup.
 */
public class EventsReloadedEvent {
}
