/*
 * Records where inside the scene a drag begins, which DragHandler then subtracts from the
 * pointer's screen position.
 */
package app.main;

import app.util.OsUtils;

import java.awt.MouseInfo;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class DragStartHandler implements EventHandler<MouseEvent> {

    final MainStage stage;

    DragStartHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(MouseEvent t) {
        // On macOS the offset is always the press point, with no handling of the maximized state.
        if (OsUtils.isMac()) {
            stage.dragOffsetX = t.getSceneX();
            stage.dragOffsetY = t.getSceneY();
        } else {
            // When dragging from the maximized state, the window is restored and placed centred on
            // the pointer. For example, restoreWidth 1000 with the pointer at x 1200 puts the
            // window at x 700. The AWT pointer position is read before the toggle.
            if (stage.isMaximized()) {
                double x = MouseInfo.getPointerInfo().getLocation().x;
                stage.toggleMaximize();
                stage.dragOffsetX = stage.restoreWidth * 0.5;
                stage.dragOffsetY = t.getSceneY();
                MainStage.instance.setX(x - stage.dragOffsetX);
            } else {
                stage.dragOffsetX = t.getSceneX();
                stage.dragOffsetY = t.getSceneY();
            }
        }
    }
}
