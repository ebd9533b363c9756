/*
 * Hides its stage when the Cancel button from createCancelAddBar fires; handle forwards to
 * handleAction.
 */
package app.util;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class HideStageHandler implements EventHandler<ActionEvent> {

    /**
     * Set once at construction; this is the only stage the handler ever hides.
     */
    private final Stage stage;

    HideStageHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        handleAction(event);
    }

    public void handleAction(ActionEvent event) {

        // When the cancel/close button is press, hide the stage.
        stage.hide();
    }
}
