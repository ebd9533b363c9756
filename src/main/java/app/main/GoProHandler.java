/*
 * Runs the upgrade check for the plugin-import feature with a promo page carrying the "needs pro"
 * message. The plugin import dialog opens over the main stage only when the check returns
 * RESULT_SHOW.
 */
package app.main;

import app.frames.Messages;
import app.options.dialog.PluginImportDialog;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class GoProHandler implements EventHandler<ActionEvent> {

    final MainStage stage;

    GoProHandler(MainStage mf) {
        stage = mf;
    }

    @Override
    public void handle(ActionEvent t) {

        if (UpgradeDialogs.handleUpgrade(
                2,
                ProUpgrade.defaultPromoPage().withMessage(Messages.getMessage("ProUpgrade.msg_use_plugin_needs_pro")),
                true,
                true) == UpgradeDialogs.RESULT_SHOW) {
            new PluginImportDialog(MainStage.instance).show();
        }
    }
}
