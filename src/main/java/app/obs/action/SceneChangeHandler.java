/*
 * Reacts to a new choice in createExtraPane's scene dropdown by resetting the filter, storing the
 * scene and queuing a reload of the filter list.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SceneChangeHandler implements EventHandler<ActionEvent> {

    final SceneFilterVisibilityAction owner;

    SceneChangeHandler(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {
        // The previous scene's filter name may not exist in the new scene, so it is cleared first.
        owner.filterName = "";
        owner.setSource(owner.combo.getValue());
        owner.refreshFilterList();
        owner.updateLink(owner.link);

    }
}
