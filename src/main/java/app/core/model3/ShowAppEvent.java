package app.core.model3;

import app.core.messages.RestoreStageEvent;

/**
 * Bus event: the tray menu asks to show the main window.
 */
public class ShowAppEvent implements RestoreStageEvent {
}
