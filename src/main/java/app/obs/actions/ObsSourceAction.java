/*
 * Legacy OBS source item that turns source operations into requests sent through ObsManager, and
 * keeps its local filter list in step with filter-added and filter-removed notifications. Each
 * request builder first checks that a name is set, and a scene name where one is needed; otherwise
 * it logs an error and sends nothing. Mute state is not supported here and only logs.
 */
package app.obs.actions;

import app.core.log.Logger;
import app.obs2.ObsManager;
import app.obs2.ObsRequest;
import app.obs2.ObsSource;
import app.obs2.SourceFilter;
import app.util.ThreadUtils;

import java.util.Iterator;

public class ObsSourceAction extends ObsSource {
	
	public ObsSourceAction(String buttonName) {
		super(buttonName);
	}
	

	public ObsSourceAction(String sceneName, String buttonName, String buttonValue) {
		super(sceneName, buttonName, buttonValue);
	}
	
	
	/**
	 * Returns null after logging when no name is set, so callers must handle a missing request.
	 */
	@Override
	protected ObsRequest createRequest() {
		
		if(hasName()) {
			ObsRequest request = new ObsRequest("GetSourceFilters", 108);
			request.put("sourceName", getName());
			
			return request;
		}
		else {
			Logger.getInstance().logError("OBS", "Could not retrieve filters for this source. The source is empty.");
		}
		
		return null;
	}


	@Override
	protected void requestMuteState(boolean immediately) {
		Logger.getInstance().logError("OBS", "This function is not available for V4 of the Halvorsen plugin, use the V5.");
	}


	@Override
	protected void requestVolume(boolean immediately) {
		if(hasName()) {
			
			ObsRequest rawRequest = new ObsRequest("GetVolume", 1020);
			rawRequest.put("source", getName());
			rawRequest.put("useDecibel", true);
			
			// immediately picks a direct send over the queued sendLegacyRequestLater path that the
			// other methods use.
			if(immediately) {
				// do immediately
				ObsManager.getInstance().sendLegacyRequest(rawRequest);
			}
			else {
				ObsManager.getInstance().sendLegacyRequestLater(rawRequest);
			}
		}
		else {
			Logger.getInstance().logError("OBS", "Failed to set volume of source. Source is not known to Stagedeck");
		}		
	}
	
	
	@Override
	public void toggleVisibility(String sceneName) {
		
		if(!this.hasName() || ThreadUtils.isEmpty(sceneName)) {
			Logger.getInstance().logError("OBS", "Could not toggle visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName() + ")");
			return;
		}
		
		// Sends only a property query for the item; the request itself carries no new visibility
		// value.
		ObsRequest request = new ObsRequest("GetSceneItemProperties", 110);
		request.put("scene-name", sceneName);
		request.put("item", getName());
		
		ObsManager.getInstance().sendLegacyRequestLater(request);
	}


	@Override
	public void setVisibility(String sceneName, boolean enabled) {

		// Same precondition as toggleVisibility. The state is included in the log for diagnosis.
		if(!this.hasName() || ThreadUtils.isEmpty(sceneName)) {
			Logger.getInstance().logError("OBS", "Could not set visibility of this source. (Scene name: " + sceneName + ") (Source name: " + getName() + ") (State: " + enabled + ")");
			return;
		}
		
		// Built without a numeric id, unlike the filter, volume and property queries in this
		// class.
		ObsRequest request = new ObsRequest("SetSceneItemProperties");
		request.put("scene-name", sceneName);
		request.put("item", getName());
		request.put("visible", enabled);
		
		ObsManager.getInstance().sendLegacyRequestLater(request);		
	}


	@Override
	protected void onFilterAdded(String filterName) {
		
		// Adds without checking for an existing filter of the same name, so duplicates can build
		// up; onFilterRemoved then clears every one of them.
		filters.add(new SourceFilter(filterName, getName()));		
	}
	
	
	@Override
	protected void onFilterRemoved(String filterName) {		
		
		// remove all filters with the given name
		Iterator<SourceFilter> iterator = filters.iterator();
		
		while(iterator.hasNext()) {
			if(iterator.next().getName().equalsIgnoreCase(filterName)) {
				iterator.remove();
			}			
		}
	}
}
