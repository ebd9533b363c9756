/*
 * Builds a JSON message envelope carrying its type and the application version, with a data object
 * that is attached only when toJsonString is called.
 */
package app.core.connection;

import app.core.MainJavaFXApp;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageBuilder {
    private JSONObject envelope = new JSONObject();
    private JSONObject data = new JSONObject();

    public MessageBuilder(String type) {
        this.envelope.put("type", type);
        this.envelope.put("version", MainJavaFXApp.version);
    }

    public String toJsonString() {
        // The data object is put again on each call, so changes made between calls show up in
        // later output.
        this.envelope.put("data", this.data);
        return this.envelope.toString();
    }

    public void setArrayData(JSONArray jsonArray) {
        this.data.put("type", "array");
        // The array is stored as text under msg, so a receiver must parse it a second time.
        this.data.put("msg", jsonArray.toString());
    }
}
