package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Sends the button press on to the window.
 */
class SettingsWindow$11 implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindow$11(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      this.window.saveSettings();
   }
}
