package app.folders.menu.events;

/**
 * Posted on the event bus after a global event was removed, so views listing events or the values
 * they use can reload.
 */
public class GlobalEventRemovedMsg {
}
