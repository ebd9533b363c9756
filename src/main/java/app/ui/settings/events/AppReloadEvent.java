package app.ui.settings.events;

/**
 * Posted on the event bus when the app needs a full reload of its data.
 */
public class AppReloadEvent {
}
