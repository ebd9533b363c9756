/*
 * Handles a bridge choice in the row editor by storing the chosen IP first, because
 * refreshLightItems reads that stored id to reload the light names.
 */
package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class BridgeChangeHandler implements EventHandler<ActionEvent> {
    final HueSetBrightnessAction outer;

    BridgeChangeHandler(HueSetBrightnessAction main) {
        this.outer = main;
    }

    public void onAction(ActionEvent event) {
        outer.setBridgeId(outer.bridgeCombo.getValue());
        outer.refreshLightItems();
    }

    @Override
    public void handle(ActionEvent ev) {
        onAction(ev);
    }
}
