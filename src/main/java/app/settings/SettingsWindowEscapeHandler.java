/*
 * Key handler that hides the settings stage on Escape. It consumes every key event it receives,
 * Escape or not, so none is dispatched further.
 */
package app.settings;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class SettingsWindowEscapeHandler implements EventHandler<KeyEvent> {
   final SettingsWindow window;

   SettingsWindowEscapeHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(KeyEvent event) {
      if (event.getCode() == KeyCode.ESCAPE) {
         this.window.settingsStage.hide();
      }

      event.consume();
   }
}
