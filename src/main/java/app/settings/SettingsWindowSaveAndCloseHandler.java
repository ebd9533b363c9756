/*
 * Button handler that saves the settings and then hides the settings stage; if the save throws,
 * the stage is not hidden.
 */
package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowSaveAndCloseHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowSaveAndCloseHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      this.window.saveSettings();
      this.window.settingsStage.hide();
   }
}
