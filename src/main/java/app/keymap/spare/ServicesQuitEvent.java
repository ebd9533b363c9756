package app.keymap.spare;

import app.platform.apple.events.ServicesCloseEvent;

/**
 * Posted before the application quits or restarts on macOS, so the macOS services close.
 */
public class ServicesQuitEvent extends ServicesCloseEvent {}
