package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Saves the settings and then closes the window.
 */
class SettingsWindow$20 implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindow$20(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      this.window.saveSettings();
      this.window.settingsStage.hide();
   }
}
