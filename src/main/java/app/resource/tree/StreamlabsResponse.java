/*
 * Parses one incoming line as a JSON object and classifies it once in the constructor, from the
 * shape of its result, into the type, id and resource id that handleMessage switches on. The
 * getters then read values from the result, falling back to an empty string or false.
 */
package app.resource.tree;

import org.json.JSONObject;

public class StreamlabsResponse extends JSONObject {
	private long id = 0;
	/**
	 * Stays ERROR when there is no result or the result is an array, so array replies must be
	 * matched by id instead.
	 */
	private String type = "ERROR";
	private String resourceId = "";
	private boolean hasObjectResult = false;
	private boolean booleanResult = false;
	
	public StreamlabsResponse(String str) {
		super(str);
		
		// A missing or null id leaves 0.
		if(has("id") && !isNull("id")) {
			this.id = getInt("id");
		}
				
		if(has("result")) {
			if(get("result") instanceof JSONObject) {
				JSONObject result = getJSONObject("result");
				
				if(result.has("_type")) {
					type = result.getString("_type");					
				}
				
				if(result.has("resourceId")) {
					resourceId = result.getString("resourceId");
				}
	
				if(result.has("streamingStatus") && result.has("recordingStatus") && result.has("replayBufferStatus")) {
					this.type = "TYPE_RESULT_STREAMING_SERVICE_STATE";
				}
				
				hasObjectResult = true;
			} else if (get("result") instanceof Boolean) {
				this.type = "RESULT";
				this.booleanResult = getBoolean("result");
			} else if(isNull("result")) {
				this.type = "RESULT";
				this.booleanResult = true;
			} else {
				// fails unless the result is an array
				getJSONArray("result");
			}						
		}
	}
	
	public long getId() {
		return id;
	}
	
	public String getType() {
		return type;
	}
	
	public String getResourceId() {
		return resourceId;
	}
	
	/**
	 * If data is a plain string it is returned whatever the key; otherwise the key is read from
	 * the data object, and any missing level gives an empty string.
	 */
	public String getDataValue(String key) {
		if(hasObjectResult) {
			JSONObject result = getJSONObject("result");
		
			if(result.has("data")) {
				if(result.get("data") instanceof String) {
					return result.getString("data");					
				} else {
					JSONObject data = result.getJSONObject("data");
					
					if(data.has(key)) {
						return data.getString(key);
					}
				}				
			}
		}		
		
		return "";
	}
	
	public String getResultValue(String key) {
		if(hasObjectResult) {
			JSONObject result = getJSONObject("result");
			
			if(result.has(key)) {
				return result.getString(key);
			}		
		}
		
		return "";
	}
	
	/**
	 * Any missing level, including a non-object result, gives false.
	 */
	public boolean getDataBoolean(String key) {
		if(hasObjectResult) {
			JSONObject result = getJSONObject("result");
			
			if(result.has("data")) {
														
				JSONObject data = result.getJSONObject("data");
					
				if(data.has(key)) {						
					return data.getBoolean(key);
				}					
			}	
		}
				
		return false;
	}
	
	public boolean getBooleanResult() {
		return this.booleanResult;
	}
}
