package app.core.messages;

/**
 * Bus event type: the colour scheme has changed (ColorSchemeChanged).
 */
public interface ColorSchemaChangedMsg {
}
