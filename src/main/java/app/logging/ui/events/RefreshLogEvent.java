package app.logging.ui.events;

/**
 * Posted after the log file was cleared; open log views empty their text.
 */
public class RefreshLogEvent {

}
