/*
 * Turns the is/is-not combo's choice into the event's inversion flag. "is not" in any letter case
 * sets it, and any other value clears it.
 */
package app.xsplit.event;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SceneStateHandler implements EventHandler<ActionEvent> {

    final SceneChangeEvent parent;

    SceneStateHandler(SceneChangeEvent event) {

        this.parent = event;

    }

    @Override
    public void handle(ActionEvent event) {
        this.onStateChanged(event);
    }

    public void onStateChanged(ActionEvent event) {        
        parent.setInverted(parent.stateCombo.getValue().equalsIgnoreCase("is not"));
    }
}
