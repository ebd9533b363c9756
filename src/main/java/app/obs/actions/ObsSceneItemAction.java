/*
 * Scene-based OBS item whose activate switches the current scene through a legacy SetCurrentScene
 * request, and whose createRequest asks for the filters of the named source. When no name is set,
 * both only log an error instead. findSceneItem always returns null.
 */
package app.obs.actions;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.SceneBase;
import app.obs.items.SceneItem;

import java.util.Iterator;

public class ObsSceneItemAction extends SceneBase {
	
	@Override
	public void activate() {
		
		if(hasName()) {
			ObsRequest req = new ObsRequest("SetCurrentScene", 124); 
			req.put("scene-name", getName());
			ObsManager.getInstance().sendLegacyRequestLater(req);
		}
		else {
			Logger.getInstance().logError("OBS", "Failed to set current active scene. Scene is not known to Stagedeck. Maybe the scene is just new and you should restart Stagedeck to retrieve the latest changes. Maybe the scene has been renamed. (scene name: " + getName() + ")");
		}
	}


	@Override
	public SceneItem findSceneItem(String name) {
		return null;
	}	
	
	
	/**
	 * Removes only the first case-insensitive match in sourceNames and then stops, so later
	 * duplicates stay.
	 */
	public void removeSource(String id) {
		
		Iterator<String> iterator = sourceNames.iterator();
		
		while(iterator.hasNext()) {

			String source = iterator.next();
			
			if(source.equalsIgnoreCase(id)) {
				
				iterator.remove();
				break;
			}
		}
	}
	
	
	@Override
	public ObsRequest createRequest() {
		
		if(hasName()) {
			ObsRequest request = new ObsRequest("GetSourceFilters", 109);
			request.put("sourceName", getName());
			return request;
		}
		else {
			Logger.getInstance().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
		}
		
		// Callers get null whenever no name is set.
		return null;
	}
}
