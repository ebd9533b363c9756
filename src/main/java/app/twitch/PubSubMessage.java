/*
 * Wraps one received JSON message and reads its metadata type and payload. The constructor throws
 * JSONException on invalid text. The type is "error" when no metadata object exists and an empty
 * string when message_type is missing.
 */
package app.twitch;

import org.json.JSONObject;

public class PubSubMessage extends JSONObject {

    public PubSubMessage(String jsonString) {
        super(jsonString);
    }

    public String getMessageType() {
        JSONObject metadata = getMetadata();
        if (metadata != null) return metadata.optString("message_type", "");
        else return "error";
    }

    public JSONObject getMetadata() {
        if (has("metadata")) return optJSONObject("metadata");
        else return null;
    }

    public JSONObject getPayload() {
        if (has("payload")) return optJSONObject("payload"); else return null;
    }

}
