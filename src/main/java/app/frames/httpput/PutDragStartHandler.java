package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Stores the press point in scene coordinates as the drag anchor.
 */
class PutDragStartHandler implements EventHandler<MouseEvent> {
    final HttpPutActionStage owner;

    PutDragStartHandler(HttpPutActionStage thePopup) {
        owner = thePopup;
    }

    public void recordPressPosition(MouseEvent event) {
        owner.dragAnchorX = event.getSceneX();
        owner.dragAnchorY = event.getSceneY();
    }

    @Override
    public void handle(MouseEvent event) {
        recordPressPosition(event);
    }
}
