/*
 * Hides a stage when a button fires: handle passes the event to handleAction, which first
 * unregisters a SettingsWindow from its event bus and then hides the stage.
 */
package app.util;

import app.settings.SettingsWindow;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class ExitStageHandler implements EventHandler<ActionEvent> {

    private final Stage stage;

    ExitStageHandler(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void handle(ActionEvent event) {
        handleAction(event);
    }

    public void handleAction(ActionEvent event) {

        // When the cancel/close button is press, hide the stage.
        if(stage instanceof SettingsWindow) {
            ((SettingsWindow)stage).unregisterEventBus();
        }
        // This step runs for every stage, whether or not it is a SettingsWindow.
        stage.hide();
    }
}
