/*
 * Forwards a button action to the row's pickImage, using the captured stage; the event itself is
 * not used.
 */
package app.action.handlers;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class PickImageHandler implements EventHandler<ActionEvent> {

  final TouchObjectRow row;
  private final Stage stage;

  PickImageHandler(TouchObjectRow row, Stage stage) {
    this.row = row;
    this.stage = stage;
  }
  
  @Override
  public void handle(ActionEvent event) {
    row.pickImage(stage);
  }

}
