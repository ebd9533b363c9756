/*
 * Switches OBS to the named scene collection by queuing a legacy SetCurrentSceneCollection request
 * with the sc-name parameter; when no name is set it logs an error and sends nothing.
 */
package app.obs.actions;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.ObsSceneCollectionBase;

public class ObsSetSceneCollectionAction extends ObsSceneCollectionBase {
	
	public ObsSetSceneCollectionAction(String buttonName) {
		super(buttonName);
	}

		
	@Override
	public void activate(){
		
		if(hasName()) {
			// Built without a numeric id, as in ObsSetProfileAction.
			ObsRequest req = new ObsRequest("SetCurrentSceneCollection");
			req.put("sc-name", getName());
			
			ObsManager.getInstance().sendLegacyRequestLater(req);	
		}
		else {
			Logger.getInstance().logError("OBS", "Failed to set current Scene Collection. The selected scene collection is not known to Stagedeck. Please check if the scene collection still exists, try restarting Stagedeck if the problem persists. (Scene Collection name: " + getName() + ")");
		}		
	}	
}
