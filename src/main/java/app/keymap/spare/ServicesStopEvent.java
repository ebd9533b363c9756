package app.keymap.spare;

/**
 * Posted on the event bus when the helper services are to stop (before an update is installed).
 */
public class ServicesStopEvent {}
