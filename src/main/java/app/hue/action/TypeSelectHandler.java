/*
 * Handles a type choice. It maps the label to a source type code and clears lightId when the code
 * changes, so an id from the old list is not kept. It then reloads the light list for the new
 * type.
 */
package app.hue.action;

import app.hue.HueResource;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class TypeSelectHandler implements EventHandler<ActionEvent> {
    final HueLightOnOffAction outer;

    TypeSelectHandler(HueLightOnOffAction outer) {
        this.outer = outer;
    }

  public void onTypeSelected( ActionEvent ae ) {
    int type = HueResource.typeCode( outer.typeBox.getValue() );
    if( type != outer.sourceType ) { outer.lightId = ""; }
    outer. sourceType = type;
    outer.refreshLightList();
  }

    @Override
    public void handle(ActionEvent event) {
        onTypeSelected( event );
    }
};
