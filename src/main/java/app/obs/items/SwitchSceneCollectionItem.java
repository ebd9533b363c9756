/*
 * Makes a named OBS scene collection current by queueing a SetCurrentSceneCollection message
 * through ObsManager, or logs an error when the item has no name.
 */
package app.obs.items;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsSceneCollectionBase;

import org.json.JSONObject;

public class SwitchSceneCollectionItem extends ObsSceneCollectionBase {

	public SwitchSceneCollectionItem(String name) {
		super(name);
	}

	@Override
	public void activate() {
		// hasName gates the request; without a name nothing is sent and only the log entry
		// results.
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("sceneCollectionName", getName());
			ObsManager.getInstance().sendRequestLater(new ObsMessage("SetCurrentSceneCollection", data));
		} else {
			Logger.getInstance().logError("OBS", "Failed to set current Scene Collection. The selected scene collection is not known to Stream Panel. Please check if the scene collection still exists, try restarting Stream Panel if the problem persists. (Scene Collection name: "+getName()+")");
		}
	}
}
