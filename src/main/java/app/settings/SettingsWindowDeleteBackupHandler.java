/*
 * Button handler bound to one backup folder. After the user confirms, it deletes the folder with
 * everything in it and rebuilds the backup list.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.core.log.Logger;
import app.frames.Messages;

import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

import org.apache.commons.io.FileUtils;

class SettingsWindowDeleteBackupHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final File file;

   SettingsWindowDeleteBackupHandler(SettingsWindow window, File file) {
      this.window = window;
      this.file = file;
   }

   public void handle(ActionEvent event) {
      File backupFolder = this.file;
      if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_delete_backup"))) {
         try {
            // The list is rebuilt only when the delete succeeds; an IOException is logged and
            // leaves the list as it was.
            FileUtils.deleteDirectory(backupFolder);
            this.window.showBackups();
         } catch (IOException e) {
            Logger.getInstance().logError("Icon Pack", "Cannot remove the icon pack from " + backupFolder.getAbsolutePath());
         }

      }
   }
}
