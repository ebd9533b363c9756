/*
 * Moves the undecorated stage while its title bar is dragged, using offsets stored on the stage.
 */
package app.frames.httpput;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragHandler implements EventHandler<MouseEvent> {
    final HttpPutActionStage owner;

    DragHandler(HttpPutActionStage thePopup) {
        owner = thePopup;
    }

    /**
     * For example, a pointer at screen x 500 with dragAnchorX 40 puts the window's left edge at x
     * 460.
     */
    public void moveWindow(MouseEvent event) {
    	owner.self.setX(event.getScreenX() - owner.dragAnchorX);
    	owner.self.setY(event.getScreenY() - owner.dragAnchorY);
    }

    @Override
    public void handle(MouseEvent event) {
        moveWindow(event);
    }
}
