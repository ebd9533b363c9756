/*
 * Button handler that saves the settings through the window without hiding the stage or validating
 * ports first.
 */
package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowSaveHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowSaveHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      this.window.saveSettings();
   }
}
