/*
 * On a source choice, looks up the chosen label in the selected scene; if an item is found, copies
 * its name and id to the owner, and in every case refreshes the owner's link.
 */
package app.resource.tree.action;

import app.resource.tree.SceneItem;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SourceSelectHandler implements EventHandler<ActionEvent>
{
	final SourceVisibilityAction owner;
	SourceSelectHandler(SourceVisibilityAction owner) {
		this.owner = owner;
	}
	
	public void onAction(ActionEvent event) {
		SceneItem item = owner.sceneCombo.getValue().findChild(owner.sourceCombo.getValue());
		
		if (item != null) {
			owner.setSourceName(item.getName());
			owner.setSourceItemId(item.getId());
		}
		owner.updateLink(owner.link);
	}

	@Override
	public void handle(ActionEvent event){
		onAction(event);
	}
}
