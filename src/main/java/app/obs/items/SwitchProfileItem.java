/*
 * Makes a named OBS profile current by queueing a SetCurrentProfile message, or logs an error when
 * the item has no name.
 */
package app.obs.items;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsSourceItem;

import org.json.JSONObject;

public class SwitchProfileItem extends ObsSourceItem {

	public SwitchProfileItem(String name) {
		super(name);
	}
	
	@Override
	public void activate() {
		// hasName gates the request; without a name only the log entry results.
		if (hasName()) {
			JSONObject data = new JSONObject();
			data.put("profileName", getName());
			ObsManager.getInstance().sendRequestLater(new ObsMessage("SetCurrentProfile", data));
		} else {
			Logger.getInstance().logError("OBS", "Failed to set current profile. The selected profile is not known to Stream Panel. Please check if the profile still exists, try restarting Stream Panel if the problem persists. (Profile name: "+getName()+")");
		}
	}

}
