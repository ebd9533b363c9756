/*
 * Button handler that shows the plugin import dialog, owned by the settings stage. The dialog
 * appears only when UpgradeDialogs.handleUpgrade, given a promo page with the plugin-needs-pro
 * message, returns RESULT_SHOW; any other result shows nothing.
 */
package app.settings;

import app.frames.Messages;
import app.options.dialog.PluginImportDialog;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowPluginImportHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;

   SettingsWindowPluginImportHandler(SettingsWindow window) {
      this.window = window;
   }

   public void handle(ActionEvent event) {
      if (UpgradeDialogs.handleUpgrade(2, ProUpgrade.defaultPromoPage().setMessage(Messages.getMessage("ProUpgrade.msg_use_plugin_needs_pro")), true, true) == UpgradeDialogs.RESULT_SHOW) {
         (new PluginImportDialog(this.window.settingsStage)).show();
      }

   }
}
