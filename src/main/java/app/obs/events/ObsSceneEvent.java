/*
 * Config carrying a scene name set once in the constructor, labelled with the action type taken
 * from PreviewSceneChangedEvent.
 */
package app.obs.events;

import app.core.config.Config;
import app.obs.conditions.PreviewSceneChangedEvent;

public class ObsSceneEvent extends Config {
	
	private String sceneName = "";
		

	public ObsSceneEvent(String sceneName) {
		
		this.sceneName = sceneName;
		setLabel(PreviewSceneChangedEvent.actionType);
	}


	public String getSceneName() {
		return sceneName;
	}
}
