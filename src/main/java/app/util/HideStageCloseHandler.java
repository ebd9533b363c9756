/*
 * Hides the stage it was built with when the close button made by createTitleBarWithButton fires;
 * handle just forwards to handleAction.
 */
package app.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class HideStageCloseHandler implements EventHandler<ActionEvent> {

    private final Stage stage;

    HideStageCloseHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        // The event is not used when the stage is hidden.
        handleAction(event);
    }

    public void handleAction(ActionEvent event) {

        // When the cancel/close button is press, hide the stage.
        stage.hide();
    }
}
