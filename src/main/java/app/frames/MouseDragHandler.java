/*
 * Moves the changelog window while its title bar is dragged, using the offset that
 * MousePressHandler stored on the press.
 */
package app.frames;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MouseDragHandler implements EventHandler<MouseEvent> {
    final ChangelogWindow window;

    MouseDragHandler(ChangelogWindow window) {
        this.window = window;
    }

    public void onMouseDragged(MouseEvent event) {
        /* get the current mouse position based on the drag event */
        window.stage.setX(event.getScreenX() - window.dragOffsetX);
        window.stage.setY(event.getScreenY() - window.dragOffsetY);
    }

    @Override
    public void handle(MouseEvent event) {
        onMouseDragged(event);
    }
}
