/*
 * When the combo box fires, copies its chosen ResourceRef into the owning action, then passes the
 * stored hyperlink to the action's inherited updateLink.
 */
package app.resource.tree.action;

import app.resource.tree.ResourceRef;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;

class SceneCollectionHandler implements EventHandler<ActionEvent> {
	final SceneCollectionAction owner;

	private final Hyperlink hyperlink;

	SceneCollectionHandler(SceneCollectionAction owner, Hyperlink hyperlink) {
		this.owner = owner;
		this.hyperlink = hyperlink;

	}

	@Override
	public void handle(ActionEvent e) {
		// Reads the owner's package-private box, so it follows the box built last; a cleared box
		// yields null, which unsets the collection.
		ResourceRef p = owner.sceneCollectionComboBox.getValue();
		owner.setSceneCollection(p);

		owner.updateLink(this.hyperlink);
	}
}
