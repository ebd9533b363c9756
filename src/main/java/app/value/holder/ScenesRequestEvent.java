package app.value.holder;

/**
 * Bus event: ask the XSplit connections for the scene list.
 */
public class ScenesRequestEvent {
}
