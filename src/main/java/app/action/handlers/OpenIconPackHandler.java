/*
 * Forwards a button action to the row's openIconPack, passing the event and the stage captured at
 * construction.
 */
package app.action.handlers;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class OpenIconPackHandler implements EventHandler<ActionEvent> {

  final TouchObjectRow row;
  private final Stage stage;

  OpenIconPackHandler(TouchObjectRow row, Stage stage) {
    this.row = row;
    this.stage = stage;
  }
  
  @Override
  public void handle(ActionEvent event) {
    row.openIconPack(event, stage);
  }
}
