/*
 * When a menu entry is chosen, stores its name as the action's state id and looks up that id's
 * display name through PluginManager. It then caches the display name on the action and shows it
 * in the picker.
 */
package app.obs.event;

import app.plugin.MenuCallback;
import app.plugin.PluginManager;

class StateChangeActionPluginMenuCallback implements MenuCallback {

    final StateChangeAction action;

    StateChangeActionPluginMenuCallback(final StateChangeAction action) {
        this.action = action;
    }

    @Override
    public void onSelected(final String name) {
        action.setStateId(name);
        action.cachedName = PluginManager.getInstance().getActionName(action.getStateId());
        action.pluginPicker.setDisplayText(action.cachedName);
    }
}
