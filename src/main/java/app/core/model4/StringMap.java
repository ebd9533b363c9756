/*
 * Wraps a HashMap of strings; put and store do the same thing, and get returns null for unknown
 * keys.
 */
package app.core.model4;

import java.util.HashMap;

public class StringMap {

	private HashMap<String, String> values = new HashMap<>();

	public void put(String key, String string) {
		values.put(key, string);
	}

	public String get(String key) {
		return values.get(key);
	}

	public void store(String key, String string) {
		values.put(key, string);
	}
	
}
