package app.settings;

import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

/**
 * Moves the stage to the pointer minus the press offset, so the grabbed point stays under the
 * cursor.
 */
class SettingsWindow$19 implements EventHandler<MouseEvent> {
   final SettingsWindow window;

   SettingsWindow$19(SettingsWindow window) {
      this.window = window;
   }

   public void handle(MouseEvent event) {
      this.window.settingsStage.setX(event.getScreenX() - this.window.dragOffsetX);
      this.window.settingsStage.setY(event.getScreenY() - this.window.dragOffsetY);
   }
}
