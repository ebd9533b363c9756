/*
 * Moves the undecorated window while the mouse drags, using the press offset that DragStartHandler
 * stored on the frame.
 */
package app.keypress.frame;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragMoveHandler implements EventHandler<MouseEvent> {
    final KeyPressActionFrame owner;

    DragMoveHandler(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    public void moveWindow(MouseEvent event) {
        // Screen position minus the offset: a press at scene x 40 dragged to screen x 500 puts the
        // window at x 460.
        owner.window.setX(event.getScreenX() - owner.dragStartX);
        owner.window.setY(event.getScreenY() - owner.dragStartY);
    }

    @Override
    public void handle(MouseEvent event) {
        moveWindow(event);
    }
}
