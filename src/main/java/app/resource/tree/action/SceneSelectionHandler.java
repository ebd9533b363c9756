/*
 * When the scene combo box fires, stores its value in the owning action, then passes the saved
 * hyperlink to updateLink.
 */
package app.resource.tree.action;

import app.resource.tree.ResourceNode;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Hyperlink;

class SceneSelectionHandler implements EventHandler<ActionEvent> {
	final SceneSelectionAction owner;

	private final Hyperlink hyperlink;

	SceneSelectionHandler(SceneSelectionAction owner, Hyperlink hyperlink) {
		this.owner = owner;
		this.hyperlink = hyperlink;

	}

	@Override
	public void handle(ActionEvent e) {
		// A null value from a cleared box unsets the scene.
		ResourceNode p = owner.sceneComboBox.getValue();
		owner.setScene(p);

		owner.updateLink(this.hyperlink);
	}
}
