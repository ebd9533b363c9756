package app.core.actions.editor.events;

/**
 * Posted on the event bus when the action lists of the open editors must be drawn again.
 */
public class RedrawEvent {
}
