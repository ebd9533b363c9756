package app.platform.apple.events;

/**
 * Bus event: the macOS helper services are to close (before the app quits or restarts, or before
 * an update is installed). MacServicesBridge.onClose receives it and its subtypes.
 */
public class ServicesCloseEvent {
}
