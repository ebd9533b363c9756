package app.obs.actions;

import app.obs2.ObsRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Wraps several requests into one ExecuteBatch request with id 999.
 */
public class ObsBatchRequest extends ObsRequest {
	
	ArrayList<ObsRequest> requests = new ArrayList<ObsRequest>();
	
	public ObsBatchRequest() {
		super("ExecuteBatch", 999);
	}
	
	
	public void addRequest(ObsRequest request) {		
		
		requests.add(request);
	}
	
	
	@Override
	public void finalize() {
		
		// The body is created only if it is missing, so existing entries are kept.
		if(params == null) params = new HashMap<String, Object>();
		
		JSONArray methods = new JSONArray();
		
		for(ObsRequest request : requests) {
			methods.put(request.toJson());
		}
		
		params.put("requests", methods);
		// abortOnFail is sent as false, so one failing request does not stop the rest of the
		// batch.
		params.put("abortOnFail", false);
	}
	

	/**
	 * Returns the first request whose message id matches, ignoring case. Returns null for a null or
	 * blank id or when nothing matches.
	 */
	public ObsRequest findRequest(String requestName) {
		
		if(requestName == null) return null;
		if(requestName.isBlank()) return null;
		
		for(ObsRequest request : requests) {
			
			if(request.getMessageId().equalsIgnoreCase(requestName)) {
				
				return request;
			}
		}
		
		return null;
	}
}
