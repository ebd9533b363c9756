/*
 * Toggles the main stage between maximized and restored when the bound control fires.
 */
package app.main;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class MaximizeActionHandler implements EventHandler<ActionEvent> {

    final MainStage stage;

    MaximizeActionHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(ActionEvent t) {
        stage.toggleMaximize();
    }
}
