package app.keypress.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Stores the press point in scene coordinates, the offset used by the drag handler.
 */
class MousePressHandler2 implements EventHandler<MouseEvent> {
    final KeyPressActionFrame2 frame;

    MousePressHandler2(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    public void recordPressPoint(MouseEvent event) {
        frame.dragOffsetX = event.getSceneX();
        frame.dragOffsetY = event.getSceneY();
    }

    @Override
    public void handle(MouseEvent event) {
        recordPressPoint(event);
    }
}
