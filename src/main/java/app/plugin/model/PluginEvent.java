package app.plugin.model;

import app.core.config.Config;
import app.core.model4.StringMap;

/**
 * A plug-in triggered one of its events ("triggerEvent"); the local states it sent travel as the
 * event's info. Flows holding a PluginEventAction with this event id match it.
 */
public class PluginEvent extends Config {

    private String eventId;

    public PluginEvent(String eventId, StringMap values) {
        this.eventId = eventId;
        setInfo(values);
    }

    public String getEventId() {
        return eventId;
    }
}
