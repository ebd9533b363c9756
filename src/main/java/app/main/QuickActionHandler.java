/*
 * Runs the quick action on the main stage, the same call that Ctrl+B (Cmd+B on macOS) triggers in
 * StageKeyHandler.
 */
package app.main;

import app.util.ThreadUtils;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class QuickActionHandler implements EventHandler<ActionEvent> {

    final MainStage stage;

    QuickActionHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(ActionEvent t) {
        ThreadUtils.runQuickAction(MainStage.instance);
    }
}
