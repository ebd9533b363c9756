/*
 * Replaces the application's data folder with a backup folder. It stops all plugins and the plugin
 * communication server, resets Settings, deletes the data folder, and then copies the backup into
 * its place. Outcomes are reported through the log and dialogs.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.controls.AppPaths;
import app.frames.Messages;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.util.Settings;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class SettingsWindowRestoreBackupTask implements Runnable {
   final SettingsWindowRestoreBackupHandler handler;
   private final File backupFolder;

   SettingsWindowRestoreBackupTask(SettingsWindowRestoreBackupHandler handler, File backupFolder) {
      this.handler = handler;
      this.backupFolder = backupFolder;
   }

   public void run() {
      // The path comes from AppPaths.getBaseFolder; this same folder is deleted and then refilled
      // from the backup.
      File dataFolder = new File(AppPaths.getBaseFolder());

      try {
         Logger.getInstance().logInfo("Auto-Backup", "Stopping plugins...");
         PluginManager.getInstance().stopAllPlugins();
         Logger.getInstance().logInfo("Auto-Backup", "Force close not stopped plugins...");
         PluginManager.getInstance().stopCommunicationServer();
         Settings.getInstance().reset();
         Logger.getInstance().logInfo("Auto-Backup", "Delete current data folder...");
         // From here the old data is gone, so a failed copy leaves a partial folder; that is
         // logged and reported in a fatal dialog, with a manual restore hint.
         FileUtils.deleteDirectory(dataFolder);
         Logger.getInstance().logInfo("Auto-Backup", "Restore backup to data folder...");

         try {
            FileUtils.copyDirectory(this.backupFolder, dataFolder);
         } catch (Exception e) {
            // Catches any Exception, not only IOException, so every copy failure takes this path
            // and returns before the completion dialog.
            Logger.getInstance().logInfo("Auto-Backup", "Restore backup failed: " + e.getMessage());
            Logger.getInstance().logInfo("Auto-Backup", "Restore backup failed: Try to restore the backup manually, more information check https://www.vendor.example/faq.php?faqId=restoring-backups");
            Dialogs.showFatalError("Restoring the backup failed and the data folder may be incomplete. Please restore the backup manually, visit our websites FAQ for a guide.");
            return;
         }

         // Shown only after a successful copy; a failed copy ends through its own fatal dialog.
         Dialogs.showFatalError(Messages.getMessage("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart"));
      } catch (IOException e) {
         // Catches an IOException from the steps before the copy, since copy errors are handled by
         // the inner catch. Only a notification is shown here, not the fatal dialog.
         Logger.getInstance().logError("Auto-Backup", "Backup failed: " + e.getMessage());
         NotificationWindow.showError(MainStage.instance, "Restoring the backup failed. Please try again. If it fails again, visit our websites FAQ for a guide to restore the backup manually.");
      }

   }
}
