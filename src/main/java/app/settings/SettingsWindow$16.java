package app.settings;

/**
 * Reloads the window when it is run.
 */
class SettingsWindow$16 implements Runnable {
   final SettingsWindow window;

   SettingsWindow$16(SettingsWindow window) {
      this.window = window;
   }

   public void run() {
      this.window.showBackups();
   }
}
