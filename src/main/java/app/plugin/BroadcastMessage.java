/*
 * Builds a JSON broadcast message from a fixed type of "broadcast", the event name given at
 * construction, and any string pairs added with putEntry; getMessage renders that object as text.
 */
package app.plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BroadcastMessage {
    private String eventName;
    private HashMap<String, String> values = new HashMap<>();

    public BroadcastMessage(String eventName) {
        this.eventName = eventName;
    }

    public void putEntry(String key, String value) {
        values.put(key, value);
    }

    public String getMessage() {
        return toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("type", "broadcast");
        data.put("event", eventName);
        // Entries are written after type and event, so an entry keyed "type" or "event" replaces
        // those fields in the output.
        for (Map.Entry<String,String> entry : values.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        return data;
    }
}
