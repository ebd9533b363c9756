package app.keypress.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MouseDragHandler2 implements EventHandler<MouseEvent> {
    final KeyPressActionFrame2 frame;

    MouseDragHandler2(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    /**
     * Screen position minus the press offset keeps the grabbed point under the cursor.
     */
    public void moveWindow(MouseEvent event) {
        frame.frameWindow.setX(event.getScreenX() - frame.dragOffsetX);
        frame.frameWindow.setY(event.getScreenY() - frame.dragOffsetY);
    }

    @Override
    public void handle(MouseEvent event) {
        moveWindow(event);
    }
}
