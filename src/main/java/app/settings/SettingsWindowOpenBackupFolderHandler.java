/*
 * Button handler bound to one backup folder that asks for confirmation and then opens the folder
 * with the desktop's default handler through java.awt.Desktop.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.frames.Messages;
import app.util.OsUtils;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowOpenBackupFolderHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final File file;

   SettingsWindowOpenBackupFolderHandler(SettingsWindow window, File file) {
      this.window = window;
      this.file = file;
   }

   public void handle(ActionEvent event) {
      File folder = this.file;
      if (Dialogs.confirm(Messages.getMessage("SettingsFrame.do_you_want_to_open_backup_folder"))) {
         // On Linux the open call is queued on the AWT event queue; on other systems it runs
         // directly on the calling thread. In both cases an IOException is only printed.
         if (OsUtils.isLinux()) {
            EventQueue.invokeLater(() -> {
               try {
                  Desktop.getDesktop().open(folder);
               } catch (IOException e1) {
                  e1.printStackTrace();
               }

            });
         } else {
            try {
               Desktop.getDesktop().open(folder);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }
}
