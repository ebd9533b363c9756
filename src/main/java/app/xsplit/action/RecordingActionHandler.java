/*
 * Links the recording combo box to its action: on each ActionEvent it parses the box's current
 * text into a command number and stores it through setAction, so unmatched text becomes 2.
 */
package app.xsplit.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RecordingActionHandler
  implements EventHandler<ActionEvent> {
    final RecordingAction action;
    RecordingActionHandler(final RecordingAction action) {
        this.action = action;
    }
    
    public void onAction(final ActionEvent evt) {
        action.setAction(action.parseAction(action.modeBox.getValue()));
    }
    
    @Override
    public void handle(final ActionEvent event) {
        this.onAction(event);
    }
}
