/*
 * Holds one scene item's identity (source name, item id, index, owning scene) plus its filters and
 * group flag, and sends visibility changes as SetSceneItemEnabled messages through ObsManager.
 * Filters are matched by name ignoring case, and getFilter returns a filter with an empty name
 * instead of null. The two visibility query ids embed the item id and scene name and differ only
 * in prefix.
 */
package app.obs.items;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.obs2.ObsManager;
import app.obs2.SourceFilter;

public class SceneItem{ 

	private String sourceName = "";
	private String inputKind = "";
	private int sceneItemId = -1;
	private int sceneItemIndex = -1;
	private String sceneName = "";
	private boolean enabled = false;
	
	/**
	 * Selects toggleVisibility's branch: false means query the current state, true means flip the
	 * cached enabled flag and send the new value.
	 */
	private boolean toggleEnabled = false;
	private boolean isGroup = false;
	
	protected ArrayList<SourceFilter> filters = new ArrayList<SourceFilter>(); 
	
	// Constructor
	public SceneItem(String sourceName, String inputKind, int sceneItemId, int sceneItemIndex, String sceneName) {
		this.sourceName = sourceName;
		this.inputKind = inputKind;
		this.sceneItemId = sceneItemId;
		this.sceneItemIndex = sceneItemIndex;
		this.sceneName = sceneName; 
	}
	
	public String getSourceName() {
		return sourceName;
	}
	
	public void setSourceName(String name) {
		sourceName = name;
	}
	
	public int getSceneItemId() {
		return sceneItemId;
	}
	
	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}
	
	public void toggleVisibility() {
		if (!toggleEnabled) {
			// Example: item id 5 in scene Main gives sourceToggle-5-Main.
			String requestId = "sourceToggle-"+sceneItemId+"-"+sceneName;
			
			JSONObject data = new JSONObject();
			data.put("sceneName", sceneName);
			data.put("sceneItemId", sceneItemId);	
		
			
			ObsManager.getInstance().sendRequestLater(new ObsMessage("GetSceneItemEnabled", data, requestId));
		} else {
			// Flips the cached flag, so it must match OBS's real state for the toggle to land on
			// the opposite value.
			enabled = !enabled;
			
			JSONObject data = new JSONObject();
			data.put("sceneName", sceneName);
			data.put("sceneItemId", sceneItemId);
			data.put("sceneItemEnabled", enabled);	
		
			ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSceneItemEnabled", data));
		}
	}
	
	/**
	 * Sends an explicit false without touching the cached enabled flag, so a later toggle still
	 * starts from the old value.
	 */
	public void disable() {
		JSONObject data = new JSONObject();
		data.put("sceneName", sceneName);
		data.put("sceneItemId", sceneItemId);
		data.put("sceneItemEnabled", false);	
	
		ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSceneItemEnabled", data));
	}

	public void enable() {
		JSONObject data = new JSONObject();
		data.put("sceneName", sceneName);
		data.put("sceneItemId", sceneItemId);
		data.put("sceneItemEnabled", true);	
	
		ObsManager.getInstance().sendRequestLater(new ObsMessage("SetSceneItemEnabled", data));
	}

	public ObsMessage buildFilterListRequest() {
		JSONObject data = new JSONObject();
		data.put("sourceName", getSourceName());
		
		return new ObsMessage("GetSourceFilterList", data, getSourceName());
	}

	public void setFilters(ArrayList<SourceFilter> filters) {
		this.filters = filters;
	}
	
	public SourceFilter getFilter(String filterName) {
		for (SourceFilter filter : filters) {
			if (filter.getName().equalsIgnoreCase(filterName)) {
				return filter;
			}
		}
		return new SourceFilter("", sourceName);
	}

	public ArrayList<SourceFilter> getFilters() {
		return filters;
	}

	public void setGroup(boolean group) {
		isGroup = group;
	}

	public boolean isGroup() {
		return isGroup;
	}

	public void addFilter(String filtername) {
		for (SourceFilter filter : filters) {
			if (filter.getName().equalsIgnoreCase(filtername)) {
				return;
			}
		}
		filters.add(new SourceFilter(filtername, getSourceName()));
	}

	/**
	 * Removes every filter whose name matches ignoring case, unlike Scene2.removeSceneItem, which
	 * stops at the first.
	 */
	public void removeFilter(String filtername) {
		Iterator<SourceFilter> it = filters.iterator();
		while (it.hasNext()) {
			if (it.next().getName().equalsIgnoreCase(filtername)) {
				it.remove();
			}
		}
	}

	public ObsMessage buildVisibilityRequest() {
		// Same id scheme as the toggle query but with the reqVisibility prefix, e.g.
		// reqVisibility-5-Main.
		String requestId = "reqVisibility-"+sceneItemId+"-"+sceneName;
		
		JSONObject data = new JSONObject();
		data.put("sceneName", sceneName);
		data.put("sceneItemId", sceneItemId);
		
		return new ObsMessage("GetSceneItemEnabled", data, requestId);
	}
}
