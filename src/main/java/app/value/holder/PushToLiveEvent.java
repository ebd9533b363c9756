package app.value.holder;

/**
 * Bus event: push the XSplit preview scene to live.
 */
public class PushToLiveEvent {
}
