/*
 * Builds a JSON-RPC 2.0 request as a JSONObject with jsonrpc, id, method and a params object
 * holding the resource and, in two constructors, an args array. Three constructors draw a fresh
 * random id, while the subscription constructor takes the id from the caller. toString adds a line
 * separator after the JSON text.
 */
package app.resource.tree;

import java.util.Random;

import org.json.JSONObject;

public class JsonRpcRequest extends JSONObject {

    public JsonRpcRequest(String method, String resource) {
        this.put("jsonrpc", "2.0");
        // A new Random for each request gives any int as the id, negative values included.
        this.put("id", new Random().nextInt());
        this.put("method", method);
        JSONObject params = new JSONObject();
        params.put("resource", resource);
        this.put("params", params);
    }

    public JsonRpcRequest(String method, String resource, String[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);
        JSONObject params = new JSONObject();
        params.put("resource", resource);
        params.put("args", args);
        this.put("params", params);
    }

    public JsonRpcRequest(String method, String resource, Boolean[] args) {
        this.put("jsonrpc", "2.0");
        this.put("id", new Random().nextInt());
        this.put("method", method);
        JSONObject params = new JSONObject();
        params.put("resource", resource);
        params.put("args", args);
        this.put("params", params);
    }


    /**
     * Uses the given subscription id in place of a random one, and sets no args.
     */
    public JsonRpcRequest(int subscriptionId, String method, String resource) {
        this.put("jsonrpc", "2.0");
        this.put("id", subscriptionId);
        this.put("method", method);
        JSONObject params = new JSONObject();
        params.put("resource", resource);
        this.put("params", params);
    }

    @Override
    public String toString() {
        // Each serialized request therefore ends with the platform line separator, such as a
        // newline on Linux.
        return super.toString() + System.lineSeparator();
    }
}
