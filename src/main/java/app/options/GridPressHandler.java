package app.options;

import app.util.OsUtils;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class GridPressHandler implements EventHandler<MouseEvent> {

    /**
     * Creates a new instance.
     *
     * @param g The owning widget.
     */
    GridPressHandler(ButtonGridPane g) {
        grid = g;
    }

    /**
     * Handles a mouse item press event.
     *
     * @param event The mouse event.
     */
    public void handleMouse(MouseEvent event) {
        // Screen coordinates are stored before any filtering, so the owning grid sees the press
        // position even for right-clicks that are not forwarded.
        grid.lastPoint.x = (int) event.getScreenX();
        grid.lastPoint.y = (int) event.getScreenY();
        boolean isRightClick = event.isControlDown();
        // On macOS Command replaces Control as the right-click modifier; Control alone is ignored
        // there.
        if (OsUtils.isMac()) {
            isRightClick = event.isMetaDown();
        }
        isRightClick = isRightClick || event.isSecondaryButtonDown();
        // Only plain primary presses reach the grid; every press is consumed either way so it
        // never bubbles to parent nodes.
        if (!isRightClick) {
            grid.onPress(event);
        }
        event.consume();
    }

    @Override
    public void handle(MouseEvent event) {
        handleMouse(event);
    }

    /**
     * The owning widget.
     */
    final ButtonGridPane grid;
}
