/*
 * Config carrying a visibility flag set once in the constructor, labelled with the event type
 * taken from ObsStudioModeChange.
 */
package app.obs.events;

import app.core.config.Config;
import app.obs.conditions.ObsStudioModeChange;

public class ObsVisibilityEvent extends Config {
	
	private boolean visible = false;
		

	public ObsVisibilityEvent(boolean visible) {
		
		this.visible = visible;
		setLabel(ObsStudioModeChange.eventType);
	}


	public boolean isVisible() {
		return visible;
	}
}
