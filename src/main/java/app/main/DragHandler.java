/*
 * Moves the main stage while the mouse drags, keeping the grab offset that DragStartHandler
 * recorded. Example: offset (40, 10) and pointer at screen (500, 300) place the window at (460,
 * 290).
 */
package app.main;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragHandler implements EventHandler<MouseEvent> {

    final MainStage stage;

    DragHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(MouseEvent t) {
        MainStage.instance.setX(t.getScreenX() - stage.dragOffsetX);
        MainStage.instance.setY(t.getScreenY() - stage.dragOffsetY);

    }
}
