/*
 * Button handler that saves the settings only when validatePorts returns true; otherwise it
 * returns without saving.
 */
package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowValidatedSaveHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowValidatedSaveHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      if (this.window.validatePorts()) {
         this.window.saveSettings();
      }

   }
}
