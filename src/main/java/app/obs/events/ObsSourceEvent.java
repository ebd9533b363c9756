/*
 * Config carrying a source name set once in the constructor, labelled with the action type taken
 * from ObsProfileChangedEvent.
 */
package app.obs.events;

import app.core.config.Config;
import app.obs.conditions.ObsProfileChangedEvent;

public class ObsSourceEvent extends Config {
	
	private String sourceName = "";
		

	public ObsSourceEvent(String sourceName) {
		
		this.sourceName = sourceName;
		setLabel(ObsProfileChangedEvent.actionType);
	}


	public String getSourceName() {
		return sourceName;
	}
}
