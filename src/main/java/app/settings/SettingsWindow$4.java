package app.settings;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Refreshes the stage and then reloads its contents.
 */
class SettingsWindow$4 implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindow$4(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      ThreadUtils.updateStage(this.window.settingsStage);
      this.window.showBackups();
   }
}
