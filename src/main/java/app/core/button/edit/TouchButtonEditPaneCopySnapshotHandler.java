/*
 * Handles the button edit pane's copy-snapshot action by handing a new
 * TouchButtonEditPaneCopySnapshotOpener to ThreadUtils.runOnSceneReady with the owner stage's
 * scene.
 */
package app.core.button.edit;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class TouchButtonEditPaneCopySnapshotHandler implements EventHandler<ActionEvent> {
    final TouchButtonEditPane owner;

    TouchButtonEditPaneCopySnapshotHandler(TouchButtonEditPane owner) {
        this.owner = owner;
    }

    /**
     * The event is not read; the opener gets this handler so it can reach the owner's stage.
     */
    public void onAction(ActionEvent event) {
        ThreadUtils.runOnSceneReady(owner.stage.getScene(), new TouchButtonEditPaneCopySnapshotOpener(this));
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
