/*
 * Holds one audio source as four strings and converts it to and from JSON: fromJson reads the
 * current key names, toJson writes them back, and parseLegacyJson reads an older upper-case layout
 * that carries no type.
 */
package app.resource.tree;

import org.json.JSONObject;

public class AudioSource {
	private String resourceId;
	private String type;
	private String name;
	private String id;
	
	/**
	 * Copies only the keys that are present, so any missing key leaves its field null.
	 */
	public static AudioSource fromJson(JSONObject json) {
		AudioSource source = new AudioSource();
		
		if(json.has("resourceId")) {
			source.setResourceId(json.getString("resourceId"));
		}
		
		if(json.has("_type")) {
			source.setType(json.getString("_type"));
		}
		
		if(json.has("name")) {
			source.setName(json.getString("name"));
		}
		
		if(json.has("id")) {
			source.setId(json.getString("id"));
		}
		
		return source;
	}
	
	public String toString() {
		return this.name;
	}
	
	/**
	 * org.json drops a key whose value is null, so a field that was never set is left out of the
	 * object rather than written as null.
	 */
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		
		obj.put("resourceId", resourceId);
		obj.put("_type", this.type);
		obj.put("name", this.name);
		obj.put("id", this.id);
		
		return obj;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Maps FULL_RESOURCE_ID, NAME and ID onto the same fields; the type is never set here, so
	 * toJson of such a source leaves out _type.
	 */
	public static AudioSource parseLegacyJson(String jsonData) {
		JSONObject mainObj = new JSONObject(jsonData);
		AudioSource sourceObj = new AudioSource();
		
		if(mainObj.has("FULL_RESOURCE_ID")) {
			sourceObj.setResourceId(mainObj.getString("FULL_RESOURCE_ID"));
		}
		
		if(mainObj.has("NAME")) {
			sourceObj.setName(mainObj.getString("NAME"));
		}
		
		if(mainObj.has("ID")) {
			sourceObj.setId(mainObj.getString("ID"));
		}
		
		return sourceObj;
		
	}
}
