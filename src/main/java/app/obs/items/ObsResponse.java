/*
 * Wraps one decoded reply and reads typed values from its responseData object, turning filter and
 * scene item arrays into SourceFilter and SceneItem lists. Every reader returns an empty list, 0
 * or false when responseData or the wanted key is absent, so none of them returns null.
 */
package app.obs.items;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.obs2.SourceFilter;

public class ObsResponse extends JSONObject {

	/**
	 * Copies by serialising data to text and parsing it again, so later changes to data do not
	 * reach this object.
	 */
	public ObsResponse(JSONObject data) {
		super(data.toString());
	}

	public String getRequestType() {
		return optString("requestType");
	}


	public ArrayList<SourceFilter> getFilters() {
		// The reply's requestId is taken as the owning source name, which matches the filter list
		// requests that pass the source name as their third argument.
		String sourceName = optString("requestId");
		ArrayList<SourceFilter> filterlist = new ArrayList<SourceFilter>();
		if (has("responseData") && getJSONObject("responseData").has("filters")) {
			JSONArray filters = getJSONObject("responseData").getJSONArray("filters");
			if (filters != null) {
				for (int i = 0; i<filters.length(); i++) {
					filterlist.add(new SourceFilter(filters.getJSONObject(i).optString("filterName"), sourceName));
				}
			}
			
		}
		return filterlist;
	}

	public ArrayList<SceneItem> getSceneItems(String sceneName) {
		ArrayList<SceneItem> sceneitems = new ArrayList<SceneItem>();
		if (has("responseData") && getJSONObject("responseData").has("sceneItems")) {
			JSONArray items = getJSONObject("responseData").getJSONArray("sceneItems");
			if (items != null) {
				for (int i=0 ; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					String name = item.optString("sourceName");
					String inputKind = item.optString("inputKind");
					// Missing ids fall back to optInt's default of 0, the same id the placeholder
					// items in Scene2 carry.
					int sceneItemId = item.optInt("sceneItemId");
					int sceneItemIndex = item.optInt("sceneItemIndex");
					SceneItem sceneItem = new SceneItem(name, inputKind, sceneItemId, sceneItemIndex, sceneName);
					// Only an explicit true marks a group; a missing or JSON null value gives
					// false.
					if (item.has("isGroup") && !item.isNull("isGroup") && item.optBoolean("isGroup", false)) {
						sceneItem.setGroup(true);
					} else {
						sceneItem.setGroup(false);
					}
					
					sceneitems.add(sceneItem);
				}
			}
		}
		return sceneitems;
	}
	
	/**
	 * Example: with responseData {"x": 0.5}, getDoubleValue("x") returns 0.5, while a missing x or
	 * missing responseData returns 0.
	 */
	public double getDoubleValue(String key) {
		if (has("responseData") && getJSONObject("responseData").has(key)) {
			return getJSONObject("responseData").optDouble(key, 0);
		}
		
		return 0;
	}
	
	public boolean getBooleanValue(String key) {
		if (has("responseData") && getJSONObject("responseData").has(key)) {
			return getJSONObject("responseData").optBoolean(key, false);
		}
		
		return false;
	}

}
