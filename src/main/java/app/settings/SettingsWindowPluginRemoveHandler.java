/*
 * Button handler that, after confirmation, deactivates, disables and uninstalls one plugin. It
 * also drops the plugin's id from the stored list of stopped plugins and re-initializes the action
 * manager.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.core.actions.ActionManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.plugin.Plugin;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class SettingsWindowPluginRemoveHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final Plugin plugin;

   SettingsWindowPluginRemoveHandler(SettingsWindow window, Plugin plugin) {
      this.window = window;
      this.plugin = plugin;
   }

   public void handle(ActionEvent event) {
      if (Dialogs.confirm(Messages.getMessage("SettingsFrame.msg_sure_to_remove_plugin"))) {
         this.plugin.setActive(false);
         this.plugin.disable();
         Pref.getInstance().removeStoppedPlugin(this.plugin.getPluginId());
         this.plugin.uninstall();
         // Because it is queued with runLater, the plugin list rebuild runs after this handler
         // returns, and so after ActionManager.initialize below.
         Platform.runLater(() -> {
            this.window.showPlugins("");
         });
         ActionManager.getInstance().initialize();
      }

   }
}
