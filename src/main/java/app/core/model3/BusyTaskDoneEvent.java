package app.core.model3;

import app.core.messages.HideBusyScreenEvent;

/**
 * Bus event: the task shown on the busy screen is over.
 */
public class BusyTaskDoneEvent implements HideBusyScreenEvent {
}
