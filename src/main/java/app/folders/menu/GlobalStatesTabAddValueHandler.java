/*
 * Handles the "add value" menu action. Once the upgrade check returns RESULT_SHOW, it opens a
 * modal AddCustomStateStage for the tab's current path. A listener then refreshes the tab when the
 * new value is saved.
 */
package app.folders.menu;

import app.customstate.ui.AddCustomStateStage;
import app.frames.Messages;
import app.main.MainStage;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Modality;

class GlobalStatesTabAddValueHandler
implements EventHandler<ActionEvent> {
    final GlobalStatesTabAddMenuHandler owner;

    GlobalStatesTabAddValueHandler(GlobalStatesTabAddMenuHandler menuHandler) {
        this.owner = menuHandler;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        if (UpgradeDialogs.handleUpgrade(2, ProUpgrade.createPromoPage(ProUpgrade.getProductIdC()).withMessage(Messages.getMessage("ProUpgrade.msg_global_states_needs_pro")), true, false) == UpgradeDialogs.RESULT_SHOW) {
            // The stage receives the tab's current path through the menu handler. Its listener
            // reloads the tab on save.
            AddCustomStateStage stage = new AddCustomStateStage(null, new GlobalStatesTabValueAddedListener(this), this.owner.owner.currentPath);
            stage.initOwner(MainStage.instance);
            stage.initModality(Modality.APPLICATION_MODAL);
            // show returns at once rather than waiting, so the table refreshes only through the
            // listener.
            stage.show();
        }
    }
}
