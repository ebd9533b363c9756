/*
 * Builds one outgoing request in the older OBS websocket protocol. A request gets its type and a
 * random message id when constructed, collects parameters through the put overloads, and is
 * serialised by toJson into one flat object where parameters sit beside request-type and
 * message-id. The message id is what lets an incoming ObsLegacyMessage be matched back to this
 * request.
 */
package app.obs2;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class ObsRequest {
    private String requestType;
    /**
     * Created lazily by the first put, so it stays null for a request without parameters; toJson
     * and getParam both allow for that.
     */
    protected HashMap<String, Object> params;
    private String messageId;
    /**
     * Defaults to 100, the same value the one-argument constructor passes.
     */
    private int requestId = 100;

    public ObsRequest(String requestType) {
        this(requestType, 100);
    }

    public ObsRequest(String requestType, int requestId) {
        this.requestType = requestType;

        Random rand = new Random();

        // The id is "tp" followed by a random long, e.g. "tp-4611686018427387904".
        // ObsLegacyMessage.matchesRequest pairs a reply with its request by this id, ignoring case.
        messageId = "tp"+rand.nextLong();

        this.requestId = requestId;
    }

    public String getRequestName() {
        return this.requestType;
    }

    public void put(String key, String value) {
        if(params == null) {
            params = new HashMap<>();
        }

        // A repeated key overwrites the earlier value, so the last put wins; the same holds for
        // every overload below.
        params.put(key, value);
    }

    public void put(String key, boolean value) {
        if(params == null) {
            params = new HashMap<>();
        }

        params.put(key, value);
    }

    public void put(String key, float value) {
        if(params == null) {
            params = new HashMap<>();
        }

        params.put(key, value);
    }

    /**
     * Behaves exactly like put(String, boolean).
     */
    public void putBoolean(String key, boolean value) {
        if(params == null) {
            params = new HashMap<>();
        }

        params.put(key, value);
    }

    public void put(String key, Object value) {
        if(params == null) {
            params = new HashMap<>();
        }

        params.put(key, value);
    }

    public String toJsonString() {
        return this.toJson().toString();
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();

        obj.put("request-type", requestType);
        obj.put("message-id", messageId);

        // Parameters are copied after the two fixed keys, so a parameter named "request-type" or
        // "message-id" would replace the fixed value in the output.
        if (params != null && params.size() > 0) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                obj.put(entry.getKey(), entry.getValue());
            }
        }

        return obj;
    }

    public String getMessageId() {
        return messageId;
    }

    public int getRequestId() {
        return requestId;
    }

    /**
     * Returns the specified parameter value as a string. If parameter is not set it will return an empty string.
     * @param key String the parameters name/key
     * @return String
     */
    public String getParam(String key) {
        // The lookup ignores case, which HashMap.get cannot do, so the entries are scanned; if
        // keys differ only by case, whichever the map yields first wins. Values come back through
        // toString, so true gives "true" and 1.5f gives "1.5".
        String result = "";

        if(params != null && params.size() > 0) {
            for(Map.Entry<String, Object> entry : params.entrySet()) {
                if(entry.getKey().equalsIgnoreCase(key)) {
                    result = entry.getValue().toString();
                    break;
                }
            }
        }

        return result;
    }
}
