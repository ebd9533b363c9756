/*
 * Runnable that rebuilds the settings window's backup list whenever it runs.
 */
package app.settings;

class SettingsWindowShowBackupsTask implements Runnable {
   final SettingsWindow window;

   SettingsWindowShowBackupsTask(SettingsWindow window) {
      this.window = window;
   }

   public void run() {
      this.window.showBackups();
   }
}
