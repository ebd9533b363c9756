/*
 * Listener that reloads the tab after a new value is saved from the add dialog.
 */
package app.folders.menu;

import app.state.StateDef;
import app.customstate.ui.CustomStateListener;

class GlobalStatesTabValueAddedListener
implements CustomStateListener {
    final GlobalStatesTabAddValueHandler owner;

    GlobalStatesTabValueAddedListener(GlobalStatesTabAddValueHandler addValueHandler) {
        this.owner = addValueHandler;
    }

    @Override
    public void onSave(StateDef state) {
        // The chain goes add-value handler, then menu handler, then tab.
        this.owner.owner.owner.reloadItems();
    }

    @Override
    public void onCancel() {
    }
}
