/*
 * On each selection in the scene combo box, stores the chosen XSplitScene on the action through
 * setScene. It then calls the action's updateLink with the action's own link field.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SceneActionHandler
        implements EventHandler<ActionEvent> {
    final SetSceneAction action;

    SceneActionHandler(final SetSceneAction action) {
        this.action = action;
    }

    public void onAction(final ActionEvent evt) {
        action.setScene(action.sceneBox.getValue());
        action.updateLink(action.link);
    }

    @Override
    public void handle(final ActionEvent event) {
        this.onAction(event);
    }
}
