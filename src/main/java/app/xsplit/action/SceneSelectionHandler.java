/*
 * When a scene is picked, stores its name, refills the source combo with that scene's sources and
 * only then refreshes the link, so the source list follows the chosen scene.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

// Scene combo.
class SceneSelectionHandler implements EventHandler<ActionEvent> {
    final SourceVisibilityAction outer;
    SceneSelectionHandler(SourceVisibilityAction source) {
        this.outer = source;
    }
    public void onAction(ActionEvent event) {
        outer.setSceneName(outer.sourceCombo.getValue().getName());
        outer.populateItems(outer.sourceCombo.getValue());
        outer.updateLink(outer.link);
    }

	@Override
	public void handle(ActionEvent event) {
		this.onAction(event);
	}
}
