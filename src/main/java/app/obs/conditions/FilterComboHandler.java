/*
 * Copies the filter combo's chosen value into the owning filter event whenever the combo fires;
 * setFilter ignores a null choice.
 */
package app.obs.conditions;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FilterComboHandler implements EventHandler<ActionEvent> {
    final ObsSourceFilterEvent owner;
    FilterComboHandler(ObsSourceFilterEvent owner){
        this.owner = owner;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        owner.setFilter(owner.filterCombo.getValue());
    }
}
