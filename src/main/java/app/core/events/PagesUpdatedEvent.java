package app.core.events;

import app.core.messages.HideBusyScreenEvent;
import app.core.model3.PagesRefreshEvent;

/**
 * Bus event: pages were changed (e.g. one deleted); also ends the busy screen of that task.
 */
public class PagesUpdatedEvent implements PagesRefreshEvent, HideBusyScreenEvent {
}
