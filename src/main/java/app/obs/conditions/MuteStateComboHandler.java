package app.obs.conditions;

import app.core.state.AppStates;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Only the exact muted label stores true. Any other value stores false, and a null value throws
 * here.
 */
class MuteStateComboHandler implements EventHandler<ActionEvent> {
    final ObsSourceMuteEvent owner;
    MuteStateComboHandler(ObsSourceMuteEvent owner){
        this.owner = owner;
    }
    @Override
    public void handle(ActionEvent actionEvent) {
        owner.setMuted(owner.stateCombo.getValue().equals( AppStates.mutedLabel));
    }
}
