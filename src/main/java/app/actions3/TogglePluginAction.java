/*
 * Starts or stops a plugin chosen by id when run. kA holds the mode (0 start, 1 stop) and kPid
 * holds the plugin id string; both are edited through two combo boxes. execute looks the id up in
 * PluginManager and acts only when the plugin's running state allows it. Start calls restart on a
 * stopped plugin, stop calls disable on a running one, and any other case is logged. The editor
 * pane is built once per instance and cached in owner.
 */
package app.actions3;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.plugin.Plugin;
import app.plugin.PluginManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.Pane;

public class TogglePluginAction extends Action2 {

    public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
    static {
        IS_ALLOWED_IN.add(0);
        IS_ALLOWED_IN.add(1);
        IS_ALLOWED_IN.add(5);
        IS_ALLOWED_IN.add(4);
    }

    public TogglePluginAction() {
        super();
        this.setProperty("kActionType", "UTILITY_TOGGLE_PLUGIN_ACTION");
        this.setProperty("kName", Messages.getMessage("TogglePluginAction.title_start_stop_plugin"));
        this.setProperty("kMN", Messages.getMessage("TogglePluginAction.title_start_stop_plugin"));
        this.setProperty("kCI", 5001);
        this.setProperty("kColorIndex", 2);
        this.setProperty("kIsEvent", false);
        this.setProperty("kIsEdit", false);
        this.setProperty("kIsOnHoldReady", false);
		this.setProperty("link_ref", "utility-start-stop-plugin");
        // data
        this.setValue("kA", 0); // Default 0 => 0 start, 1 stop
        this.setValue("kPid", "");
    }

    @Override
    public void execute(StringMap placeholders) {

		int stateId = (Integer) this.getValue2("kA");
        String pluginIdRaw = (String) this.getValue2("kPid");
		// Null and whitespace-only ids both stop here, before any lookup.
		if (pluginIdRaw == null || pluginIdRaw.isBlank()) {
			Logger.getInstance().logError("Utilities", "Cannot start/stop plugin. The given plugin id is empty: " + pluginIdRaw);
			return;
        }
		// The stored id is looked up through getPluginById, the same lookup the editor uses to
		// preselect the plugin.
		Plugin plugin = PluginManager.getInstance().getPluginById(pluginIdRaw);
		if (plugin == null) {
			Logger.getInstance().logError("Utilities", "Cannot start/stop plugin. Could not find plugin with id " + pluginIdRaw);
			return;
		}

		// Example: kA 1 with a plugin that is not running only logs, and the plugin is left as it
		// is.
		switch (stateId) {
			case 0: // start
				if (!plugin.isRunning()) {
					plugin.restart();
                } else {
					Logger.getInstance().logError("Utilities", "Cannot start plugin. Plugin already started.");
				}
				break;
			case 1: // stop
				if (plugin.isRunning()) {
					plugin.disable();
                } else {
					Logger.getInstance().logError("Utilities", "Cannot stop plugin. Plugin not running.");
				}
				break;
            // Any kA value other than 0 or 1 is only logged.
            default: {
				Logger.getInstance().logError("Utilities", "Could not handle the plugin state. Unexpected value received for start/stop: " + stateId);
            }
		}
	}
    @Override
    public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
        // Later calls return the cached pane, so the combo selections are not rebuilt from the
        // current stored values.
        if (this.owner != null) {
            return this.owner;
        }

        ArrayList<ChoiceItem> actions = new ArrayList<ChoiceItem>();
        actions.add(new ChoiceItem(0, Messages.getMessage("General_start")));
        actions.add(new ChoiceItem(1, Messages.getMessage("General_stop")));

        this.owner = new FormRow(this);

        // The choice whose id equals kA is preselected, and picking a choice writes its id back to
        // kA.
        this.owner.addComboBox(1, ChoiceItem.class, ChoiceItem.findById((Integer) this.getValue2("kA"), actions), actions,
                value -> this.putValue("kA", ((ChoiceItem)value).getId()));

        String rawPluginId = (String) this.getValue2("kPid");
        Plugin selectedLoadedPlugin = PluginManager.getInstance().getPluginById(rawPluginId);

        // Lists the plugins known to PluginManager when the pane is built; picking one stores its
        // getPluginId string in kPid, which execute later resolves with the same getPluginById
        // lookup.
        this.owner.addComboBox(3, Plugin.class, selectedLoadedPlugin, PluginManager.getInstance().getPlugins(),
                value -> this.putValue("kPid", ((Plugin)value).getPluginId()));

        return this.owner;
    }
}
