package app.core.model3;

import app.core.messages.HideBusyScreenEvent;

/**
 * Bus event: the task announced by a ProgressMessage is done.
 */
public class ProgressDoneMessage implements HideBusyScreenEvent {
}
