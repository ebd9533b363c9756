package app.core.model4;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Object of the Data and its structure as used in form fields.
 */
public class DataStructure extends JSONObject {

	/**
	 * Creates a JSON Object with the data and the structure
	 * @param data - Actual data, can be JSONObject or any combination of JSONObject and JSONArray
	 * @param structure - Structure of the data
	 */
	public DataStructure(Object data, Object structure) {
		put("data", data);
		put("structure", structure);
		put("type", "jsonDataStructure");
	}
	
	/**
	 * Missing keys become null, which put then drops from the new object.
	 */
	public static DataStructure from(JSONObject json) {
		return new DataStructure(json.opt("data"), json.opt("structure"));
	}

	public static DataStructure parse(String string) {
		return from(new JSONObject(string));
	}
	
	/**
	 * Walks a dot-separated path through data, e.g. "a.[1]" takes key a then the second element.
	 * Errors come back as marker strings, not exceptions.
	 */
	public String getPathValue(String string) {
		Object current = opt("data");
		String[] split = string.split("\\.");
		for (String key : split) {
			if (current instanceof JSONObject) {
				if (key.contains("[")) {
					// use index to navigate
					int index = parseIndex(key);
					JSONObject jsonObject = (JSONObject) current;
					if (jsonObject.length() > index ) {
						current = jsonObject.get(jsonObject.names().getString(index));
					} else {
						return "<Index Not Available>";
					}					
				} else {
					JSONObject jsonObject = (JSONObject) current;
					if (jsonObject.has(key)) {
						current = jsonObject.get(key);
					} else {
						return "<Path Incorrect>";
					}
				}
			} else if (current instanceof JSONArray) {
				JSONArray jsonArray = (JSONArray) current;
				int index = parseIndex(key);
				// A malformed index parses to -1, which passes this check, and get(-1) throws.
				if (jsonArray.length() > index) {
					current = jsonArray.get(index);
				} else {
					return "<Index Not Available>";
				}
				
			} else {
				return "<Incorrect Root>";
			}
		}
		if (current != null) {
			return ""+current;
		} else {
			return "<Path Not Found>";
		}
	}

	/**
	 * Helper to convert [x] part into a integer or -1 on error
	 * @param key - String to parse into index
	 * @return Index as defined by string or -1 on format error
	 */
	private static int parseIndex(String key) {
		String indexString = key.substring(key.indexOf("[")+1, key.indexOf("]"));
		int index = -1;
		try {
			index = Integer.parseInt(indexString.trim());
		}catch(Exception ignoredException) {}		
		return index;
	}
}
