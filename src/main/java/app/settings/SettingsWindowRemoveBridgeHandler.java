/*
 * Button handler that removes one Hue bridge, identified by its IP address, without asking for
 * confirmation, and then rebuilds the Philips Hue page of the settings window.
 */
package app.settings;

import app.hue.Bridge;
import app.hue.BridgeManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowRemoveBridgeHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final Bridge bridge;

   SettingsWindowRemoveBridgeHandler(SettingsWindow window, Bridge bridge) {
      this.window = window;
      this.bridge = bridge;
   }

   public void handle(ActionEvent event) {
      BridgeManager.removeBridge(this.bridge.getIp());
      this.window.showPhilipsHue();
   }
}
