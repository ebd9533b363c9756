package app.obs.events;

/**
 * Posted after pages were sent to devices, so video updaters drop unused items.
 */
public class ObsUpdateVideoUpdatersEvent {
}
