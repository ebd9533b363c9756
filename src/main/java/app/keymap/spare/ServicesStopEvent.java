package app.keymap.spare;

import app.platform.apple.events.ServicesCloseEvent;

/**
 * Posted on the event bus when the helper services are to stop (before an update is installed).
 */
public class ServicesStopEvent extends ServicesCloseEvent {}
