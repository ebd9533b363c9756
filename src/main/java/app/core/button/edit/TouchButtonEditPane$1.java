package app.core.button.edit;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Copy-snapshot button handler. The work is deferred until the owner's scene is ready.
 */
class TouchButtonEditPane$1 implements EventHandler<ActionEvent> {
    final TouchButtonEditPane owner;

    TouchButtonEditPane$1(TouchButtonEditPane owner) {
        this.owner = owner;
    }

    public void onAction(ActionEvent event) {
        ThreadUtils.runOnSceneReady(owner.stage.getScene(), new TouchButtonEditPane$1$1(this));
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
