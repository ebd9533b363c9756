/*
 * Refreshes the options of a plugin action's combo boxes from a state descriptor when run.
 */
package app.plugin;

import app.core.state.event.StateDescriptor;

import javafx.scene.control.ComboBox;

class PluginActionChoiceListUpdateTask implements Runnable {
    final PluginAction action;
    private final StateDescriptor descriptor;

    PluginActionChoiceListUpdateTask(PluginAction action, StateDescriptor descriptor) {
        this.action = action;
        this.descriptor = descriptor;
    }

    @Override
    public void run() {
        // only update when the state targets this instance or no instance at all
        if (!action.pluginTag.equalsIgnoreCase( descriptor.getValue() ) &&
                !descriptor.getValue().trim().isEmpty() ) {
            return;
        }

        // Every box whose id equals the descriptor name, ignoring case, gets its items replaced by
        // the descriptor's options; clearing first stops old options from piling up.
        for (ComboBox box : action.comboBoxes) {
            if (box.getId().equalsIgnoreCase( descriptor.getName() )) {
                box.getItems().clear();
                box.getItems().addAll(descriptor.getOptions() );
            }
        }
    }
}
