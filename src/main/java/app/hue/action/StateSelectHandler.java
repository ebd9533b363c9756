/*
 * Sets the action's lightOn from the state box. It is true only when the value equals "On"
 * ignoring case, so "Off" gives false.
 */
package app.hue.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class StateSelectHandler implements EventHandler<ActionEvent> {
    final HueLightOnOffAction outer;

    StateSelectHandler(HueLightOnOffAction outer) {
        this.outer = outer;
    }

  public void onStateSelected( ActionEvent ae ) {
    outer.setLightOn(outer.stateBox.getValue().equalsIgnoreCase("On"));
  }

    @Override
    public void handle(ActionEvent event) {
        onStateSelected( event );
    }
};
