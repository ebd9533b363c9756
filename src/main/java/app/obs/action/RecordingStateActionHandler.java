/*
 * Turns each selection in the recording-state combo box back into a number and stores it on the
 * owning action.
 */
package app.obs.action;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class RecordingStateActionHandler implements EventHandler<ActionEvent> {
    final ObsRecordingStateAction owner;

    RecordingStateActionHandler(ObsRecordingStateAction owner) {
        this.owner = owner;
    }

    public void onAction(ActionEvent event) {
        // An unrecognized selection becomes 2 (stop) through parseRecordingState.
        owner.setRecordingState(owner.parseRecordingState(owner.recordingStateBox.getValue()));
    }

    @Override
    public void handle(ActionEvent e) {
        onAction(e);
    }
}
