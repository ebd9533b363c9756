/*
 * Records where in the scene the title bar was pressed, as shared state that MouseDragHandler
 * reads on each drag event.
 */
package app.frames;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class MousePressHandler implements EventHandler<MouseEvent> {
    final ChangelogWindow window;

    MousePressHandler(ChangelogWindow window) {
        this.window = window;
    }

    public void onMousePressed(MouseEvent event) {
        // Uses scene coordinates, not screen ones, because the drag needs the cursor's offset from
        // the scene's origin.
        window.dragOffsetX = event.getSceneX();
        window.dragOffsetY = event.getSceneY();
    }

    @Override
    public void handle(MouseEvent event) {
        onMousePressed(event);
    }
}
