package app.core.model3;

import app.core.messages.GracefulExitEvent;

/**
 * Bus event: the tray menu asks the app to exit gracefully.
 */
public class ExitAppEvent extends GracefulExitEvent {
}
