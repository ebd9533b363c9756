/*
 * Minimizes the stage to the taskbar or dock when the bound control fires.
 */
package app.main;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class MinimizeHandler implements EventHandler<ActionEvent> {

    final MainStage stage;

    MinimizeHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(ActionEvent t) {
        stage.setIconified(true);
    }
}
