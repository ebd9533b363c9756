/*
 * Handles a bridge choice. It copies the chosen IP into the action's bridgeIp, then reloads the
 * light list so it shows that bridge's lights, rooms or zones.
 */
package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class DeviceSelectHandler implements EventHandler<ActionEvent> {
    final HueLightOnOffAction outer;

    DeviceSelectHandler(HueLightOnOffAction outer) {
        this.outer = outer;
    }

  public void onBridgeSelected( ActionEvent ae ) {
    outer.bridgeIp = outer.bridgeBox.getValue();
    outer.refreshLightList();
  }

    @Override
    public void handle(ActionEvent event) {
        onBridgeSelected( event );
    }
};
