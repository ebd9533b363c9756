/*
 * On a scene choice, copies the scene's name and resource id to the owner, rebuilds the owner's
 * source list for that scene and refreshes the owner's link; a null selection changes nothing.
 */
package app.resource.tree.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SceneSelectHandler implements EventHandler<ActionEvent>
{
	final SourceVisibilityAction owner;
	SceneSelectHandler(SourceVisibilityAction owner) {
		this.owner = owner;
	}


	public void onAction(ActionEvent event) {
		if (owner.sceneCombo.getValue() != null) {
			owner.setSceneName(owner.sceneCombo.getValue().getName());
			owner.setSceneId(owner.sceneCombo.getValue().getResourceId());
			owner.refreshSourceItems();
			owner.updateLink(owner.link);
		}
	}

	@Override
	public void handle(ActionEvent event){
		onAction(event);
	}
}
