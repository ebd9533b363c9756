/*
 * Hides the stage it was built with when the OK button from createOkBar is pressed, with handle
 * forwarding to handleAction.
 */
package app.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class HideStageOkHandler implements EventHandler<ActionEvent> {

    private final Stage stage;

    HideStageOkHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        handleAction(event);
    }

    public void handleAction(ActionEvent event) {

        // Hide stage
        this.stage.hide();
    }
}
