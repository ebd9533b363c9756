/*
 * Runnable that rebuilds the settings window's backup list when it is run.
 */
package app.settings;

class SettingsWindowBackupDoneTask implements Runnable {
   final SettingsWindow window;

   SettingsWindowBackupDoneTask(SettingsWindow window) {
      this.window = window;
   }

   public void run() {
      this.window.showBackups();
   }
}
