/*
 * Collects the d payloads of several ObsMessages into one op 8 message whose d carries a random
 * requestId and, once finalize runs, a requests array.
 */
package app.obs.items;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBatch extends ObsMessage {

	ArrayList<JSONObject> requests = new ArrayList<JSONObject>();
	
	public RequestBatch() {
		super();
		put("op", 8);
		JSONObject data = new JSONObject();
		put("d", data);
		// nextLong may be negative, giving ids such as tp-42.
		messageId = "tp"+new Random().nextLong();
		putData("requestId", messageId);
	}
	
	public void addRequest(ObsMessage message) {
		if (message.has("d")) {
			requests.add(message.getJSONObject("d"));
		}
	}

	@Override
	public void finalize() {
		JSONArray reqs = new JSONArray();
		for (JSONObject request : requests) {
			reqs.put(request);
		}
		putData("requests", reqs);
	}
}
