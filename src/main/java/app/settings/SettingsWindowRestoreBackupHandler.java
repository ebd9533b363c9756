/*
 * Button handler bound to one backup folder. After confirmation, it hands a
 * SettingsWindowRestoreBackupTask for that folder to ThreadUtils.runBusy, together with the
 * settings window's scene.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.frames.Messages;
import app.util.ThreadUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowRestoreBackupHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final File file;

   SettingsWindowRestoreBackupHandler(SettingsWindow window, File file) {
      this.window = window;
      this.file = file;
   }

   public void handle(ActionEvent event) {
      File backupFolder = this.file;
      if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_restore_backup"))) {
         // Declining the confirmation leaves the data folder untouched.
         ThreadUtils.runBusy(this.window.getScene(), new SettingsWindowRestoreBackupTask(this, backupFolder));
      }

   }
}
