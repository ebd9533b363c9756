/*
 * Responds to a new bridge choice by saving it on the owning action and reloading the target list
 * from that bridge.
 */
package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SourceSelectHandler implements EventHandler<ActionEvent> {
    final HueColorAction owner;

    SourceSelectHandler(HueColorAction owner) {
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent event) {
        onAction(event);
    }

    public void onAction(ActionEvent actionEvent) {
        // bridgeIp must be stored first, because refreshLights looks the bridge up by it.
        owner.bridgeIp = owner.sourceCombo.getValue();
        owner.refreshLights();
    }
}
