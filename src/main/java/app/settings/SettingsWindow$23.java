package app.settings;

/**
 * Reloads the window when it is run.
 */
class SettingsWindow$23 implements Runnable {
   final SettingsWindow window;

   SettingsWindow$23(SettingsWindow window) {
      this.window = window;
   }

   public void run() {
      this.window.showBackups();
   }
}
