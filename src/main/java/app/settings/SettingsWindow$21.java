package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Changes are applied only when all input passes validation.
 */
class SettingsWindow$21 implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindow$21(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      if (this.window.validatePorts()) {
         this.window.saveSettings();
      }

   }
}
