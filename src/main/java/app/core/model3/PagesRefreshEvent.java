package app.core.model3;

/**
 * Bus event type: the stored pages have changed (PagesUpdatedEvent).
 */
public interface PagesRefreshEvent {
}
