/*
 * Records where the mouse was pressed inside the scene, so that DragMoveHandler can keep that
 * point under the cursor.
 */
package app.keypress.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragStartHandler implements EventHandler<MouseEvent> {
    final KeyPressActionFrame owner;

    DragStartHandler(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    /**
     * This must run before the drag events, because the move handler reads these offsets.
     */
    public void recordPress(MouseEvent event) {
        owner.dragStartX = event.getSceneX();
        owner.dragStartY = event.getSceneY();
    }

    @Override
    public void handle(MouseEvent event) {
        recordPress(event);
    }
}
