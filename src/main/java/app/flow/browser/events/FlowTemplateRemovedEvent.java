package app.flow.browser.events;

/**
 * Posted on the event bus after a flow was removed, so the flows view refreshes.
 */
public class FlowTemplateRemovedEvent {
}
