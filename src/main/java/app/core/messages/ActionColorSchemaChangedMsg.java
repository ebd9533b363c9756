package app.core.messages;

/**
 * Bus event type: the colour scheme of actions has changed (ColorSchemeChanged).
 */
public interface ActionColorSchemaChangedMsg {
}
