/*
 * Pairs a JSON object with a Coordinate and exposes both only through getters.
 */
package app.core.premade.model;

import app.core.model4.Coordinate;

import org.json.JSONObject;

public class PremadeEntry {
	private JSONObject json;
	private Coordinate info;
	/**
	 * @return the json
	 */
	public JSONObject getJson() {
		return json;
	}
	/**
	 * @return the info
	 */
	public Coordinate getInfo() {
		return info;
	}
	

}
