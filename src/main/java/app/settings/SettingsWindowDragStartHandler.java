/*
 * Mouse-press handler that stores the pointer's scene coordinates in the window as the offset the
 * drag handler subtracts while moving the stage.
 */
package app.settings;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SettingsWindowDragStartHandler implements EventHandler<MouseEvent> {
   final SettingsWindow window;

   SettingsWindowDragStartHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(MouseEvent event) {
      this.window.dragOffsetX = event.getSceneX();
      this.window.dragOffsetY = event.getSceneY();
   }
}
