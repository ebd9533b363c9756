package app.core.controls.premade.events;

/**
 * Posted on the event bus when the icon of a premade control has been downloaded.
 */
public class ControlIconReceivedEvent {
}
