/*
 * Button handler that starts or stops one plugin, depending on whether it is running, after a
 * confirmation. It then relabels the button to offer the opposite action.
 */
package app.settings;

import app.core.dialogs.Dialogs;
import app.core.actions.ActionManager;
import app.frames.Messages;
import app.plugin.Plugin;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

class SettingsWindowPluginToggleHandler implements EventHandler<ActionEvent> {
   final SettingsWindow window;
   private final Plugin plugin;
   private final Button button;

   SettingsWindowPluginToggleHandler(SettingsWindow window, Plugin plugin, Button button) {
      this.window = window;
      this.plugin = plugin;
      this.button = button;
   }

   public void handle(ActionEvent event) {
      // Both branches change the plugin first and call ActionManager.initialize last; declining
      // the confirmation leaves both the plugin and the button text untouched.
      if (this.plugin.isRunning()) {
         if (Dialogs.confirm(Messages.getMessage("SettingsFrame.msg_sure_to_stop_plugin"))) {
            this.plugin.setActive(false);
            this.plugin.disable();
            this.button.setText(Messages.getMessage("SettingsFrame.plugin_allow_btn"));
            ActionManager.getInstance().initialize();
         }
      } else if (Dialogs.confirm(Messages.getMessage("SettingsFrame.msg_sure_to_start_plugin"))) {
         this.plugin.setActive(true);
         this.plugin.restart();
         this.button.setText(Messages.getMessage("SettingsFrame.plugin_revoke_btn"));
         ActionManager.getInstance().initialize();
      }

   }
}
