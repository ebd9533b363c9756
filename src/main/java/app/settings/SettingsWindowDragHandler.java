/*
 * Mouse-drag handler that places the settings stage at the pointer's screen position minus the
 * offset stored at press. For example, offset (40, 10) and pointer (500, 300) put the stage at
 * (460, 290).
 */
package app.settings;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

class SettingsWindowDragHandler implements EventHandler<MouseEvent> {
   final SettingsWindow window;

   SettingsWindowDragHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(MouseEvent event) {
      this.window.settingsStage.setX(event.getScreenX() - this.window.dragOffsetX);
      this.window.settingsStage.setY(event.getScreenY() - this.window.dragOffsetY);
   }
}
