/*
 * Button handler that first calls ThreadUtils.updateStage on the settings stage and then rebuilds
 * the backup list shown in the settings window.
 */
package app.settings;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowBackupsRefreshHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowBackupsRefreshHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      ThreadUtils.updateStage(this.window.settingsStage);
      this.window.showBackups();
   }
}
