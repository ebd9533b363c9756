/*
 * Keeps the scene items of one OBS scene in a list and sends scene-level requests through
 * ObsManager. Items are matched by source name ignoring case, and both lookups return a
 * placeholder item named Unexisting sceneitem with id 0 rather than null. Group contents arrive
 * through addGroupItems, which adds the members and queues a tagged GetGroupSceneItemList request
 * for each nested group.
 */
package app.obs.items;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.SceneBase;

public class Scene2 extends SceneBase {
	
	private ArrayList<SceneItem> sceneItems = new ArrayList<SceneItem>();

	/**
	 * Stores the caller's list itself, so later changes by either side are shared.
	 */
	public void setSceneItems(ArrayList<SceneItem> sceneItems) {
		this.sceneItems = sceneItems;
	}
	
	public ArrayList<SceneItem> getSceneItems() {
		return sceneItems;
	}

	/**
	 * Returns false and leaves the list unchanged when an item with the same source name in any
	 * case already exists, so Cam and cam count as one.
	 */
	public boolean addSceneItem(SceneItem sceneItem) {
		for (SceneItem item : sceneItems) {
			if (item.getSourceName().equalsIgnoreCase(sceneItem.getSourceName())) {
				return false;
			}
		}
		
		sceneItems.add(sceneItem);
		return true;
	}

	@Override
	public ObsRequest createRequest() {
		return null;
	}

	@Override
	public void activate() {
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("sceneName", getName());
			ObsManager.getInstance().sendRequestLater(new ObsMessage("SetCurrentProgramScene", data));
		} else {
			Logger.getInstance().logError("OBS", "Failed to set current active scene. Scene is not known to Stream Panel. Maybe the scene is just new and you should restart Stream Panel to retrieve the latest changes. Maybe the scene has been renamed. (scene name: "+getName()+")");
		}
	}
	
	/**
	 * With force true the message goes through sendRequest, otherwise through sendRequestLater.
	 * Its message id is stored as the pending request id before the send.
	 */
	public void refreshFilters(boolean force) {
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("sourceName", getName());
			
			ObsMessage request = new ObsMessage("GetSourceFilterList", data);
			setPendingRequestId(request.getMessageId());

			if (force) {
				ObsManager.getInstance().sendRequest(request);
			} else {
				ObsManager.getInstance().sendRequestLater(request);
			}
		} else {
			Logger.getInstance().logError("OBS", "Could not retrieve filters for this scene. The scene is not a valid scene.");
		}
	}

	@Override
	public SceneItem findSceneItem(String sourceName) {
		for (SceneItem item : sceneItems) {
			if (item.getSourceName().equalsIgnoreCase(sourceName)) {
				return item;
			}
		}
		
		return new SceneItem("Unexisting sceneitem", "unknown", 0, 0, getName());
	}
	

	/**
	 * Removes only the first item whose name matches; a name that is not present changes nothing.
	 */
	public void removeSceneItem(String sourceName) { 
		Iterator<SceneItem> it = sceneItems.iterator();
		while (it.hasNext()) {
			if (it.next().getSourceName().equalsIgnoreCase(sourceName)) {
				it.remove();
				return;
			}
		}
	}

	public ObsMessage buildFilterListRequest() {
		JSONObject data = new JSONObject();
		data.put("sourceName", getName());
		
		// The scene name is passed as the third argument, which ObsResponse.getFilters reads back
		// from requestId as the filters' source name.
		return new ObsMessage("GetSourceFilterList", data, getName());
	}

	public ObsMessage buildSceneItemListRequest() {
		JSONObject data = new JSONObject();
		data.put("sceneName", getName());
		
		return new ObsMessage("GetSceneItemList", data, getName());
	}

	public SceneItem getSceneItemById(int id) {
		for (SceneItem item : sceneItems) {
			if (item.getSceneItemId() == id) {
				return item;
			}
		}
		
		return new SceneItem("Unexisting sceneitem", "unknown", 0, 0, getName());
	}

	/**
	 * Each member is moved to groupName before it is added. A nested group queues its own list
	 * request even when addSceneItem rejected it as a duplicate; the id is grouplist- plus the
	 * group name, e.g. grouplist-Overlay.
	 */
	public void addGroupItems(String groupName, ArrayList<SceneItem> groupItems) {
		for (SceneItem item : groupItems) {
			item.setSceneName(groupName);
			addSceneItem(item);
			if (item.isGroup()) {
				JSONObject data = new JSONObject();
				data.put("sceneName", item.getSourceName());
				
				ObsMessage request = new ObsMessage("GetGroupSceneItemList", data, "grouplist-"+item.getSourceName());
				addTag(request.getRequestId());
				
				ObsManager.getInstance().sendRequestLater(request);
			}
		}
		
	}

	public boolean isGroup(String sourceName) {
		for (SceneItem item : sceneItems) {
			if (item.isGroup() && item.getSourceName().equalsIgnoreCase(sourceName)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Renames every matching item, not just the first.
	 */
	public void renameSource(String oldName, String newName) {
		for(SceneItem sceneItem : sceneItems) {
			if (sceneItem.getSourceName().equalsIgnoreCase(oldName)) {
				sceneItem.setSourceName(newName);
			}
		}
		for (String filter : sourceNames) {
			if (filter.equalsIgnoreCase(oldName)) {
				filter = newName;
			}
		}
	}
}
