/*
 * Switches OBS to the named profile by queuing a legacy SetCurrentProfile request carrying
 * profile-name; when no name is set it only logs an error and sends nothing.
 */
package app.obs.actions;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.ObsSourceItem;

public class ObsSetProfileAction extends ObsSourceItem {
	
	public ObsSetProfileAction(String buttonName) {
		super(buttonName);
	}

		
	@Override
	public void activate(){		
		
		if(hasName()) {
			// Unlike most requests here, this one passes no numeric id to ObsRequest.
			ObsRequest req = new ObsRequest("SetCurrentProfile");
			req.put("profile-name", getName());
			
			ObsManager.getInstance().sendLegacyRequestLater(req);			
		}
		else {
			Logger.getInstance().logError("OBS", "Failed to set current profile. The selected profile is not known to Stagedeck. Please check if the profile still exists, try restarting Stagedeck if the problem persists. (Profile name: " + getName() + ")");
		}		
	}	
}
