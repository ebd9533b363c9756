/*
 * Builds the JSON envelope for messages sent over the pipe. Every instance carries version 1, a
 * controller/button source and a broadcast target. The named-command constructors add a payload of
 * class "command" holding the command name and its data object. The result is sent as its
 * toString() text.
 */
package app.alvobex;

import org.json.JSONObject;

public class AlvoBexCommand extends JSONObject {

    public AlvoBexCommand() {
        putDefaults();
    }

    /**
     * Puts an empty data object in, so the payload always has a data key even when there are no
     * parameters.
     */
    public AlvoBexCommand(String command) {
        putDefaults();

        JSONObject cls = new JSONObject();
        cls.put("class", "command");

        JSONObject payload = new JSONObject();
        payload.put("name", command);
        payload.put("data", new JSONObject());

        cls.put("command", payload);
        put("payload", cls);
    }

    public AlvoBexCommand(String command, JSONObject params) {
        putDefaults();

        JSONObject cls = new JSONObject();
        cls.put("class", "command");

        JSONObject payload = new JSONObject();
        payload.put("name", command);
        payload.put("data", params);

        cls.put("command", payload);
        put("payload", cls);
    }

    private void putDefaults() {
        put("version", 1);

        JSONObject source = new JSONObject();
        source.put("class", "controller");
        source.put("element", "button");

        put("source", source);

        JSONObject target = new JSONObject();
        target.put("scope", "broadcast");

        put("target", target);
    }
}
