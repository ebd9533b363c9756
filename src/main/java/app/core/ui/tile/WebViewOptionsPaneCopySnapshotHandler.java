/*
 * Handles the web view options pane's copy-snapshot action by handing a new
 * WebViewOptionsPaneCopySnapshotOpener to ThreadUtils.runOnSceneReady with the owner stage's
 * scene.
 */
package app.core.ui.tile;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class WebViewOptionsPaneCopySnapshotHandler implements EventHandler<ActionEvent> {
    final WebViewOptionsPane owner;

    WebViewOptionsPaneCopySnapshotHandler(WebViewOptionsPane owner) {
        this.owner = owner;
    }

    /**
     * The event is not read; the opener gets this handler so it can reach the owner's stage.
     */
    public void onAction(ActionEvent event) {
        ThreadUtils.runOnSceneReady(owner.stage.getScene(), new WebViewOptionsPaneCopySnapshotOpener(this));
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }
}
