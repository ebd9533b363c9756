package app.obs.conditions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Anything other than exactly "On" stores hidden. A null combo value throws here.
 */
class VisibilityComboHandler implements EventHandler<ActionEvent> {
    final ObsSourceFilterEvent owner;
    VisibilityComboHandler(ObsSourceFilterEvent owner){
        this.owner = owner;
    }
    @Override
    public void handle(ActionEvent actionEvent) {
        owner.setVisible(owner.visibilityCombo.getValue().equals("On"));
    }
}
