package app.core.actions;

/**
 * Marker interface for options passed when building an action's toolbar.
 */
public interface ActionOptions {

}
