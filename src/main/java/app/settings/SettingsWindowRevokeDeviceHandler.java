package app.settings;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Holds the two values of one choice; a click applies them and then refreshes the view.
 */
class SettingsWindowRevokeDeviceHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final String deviceName;
   private final String code;

   SettingsWindowRevokeDeviceHandler(SettingsWindow window, String deviceName, String code) {
      this.window = window;
      this.deviceName = deviceName;
      this.code = code;
   }

   public void handle(ActionEvent event) {
      this.window.revokeDevice(this.deviceName, this.code);
      this.window.showSecurity();
   }
}
