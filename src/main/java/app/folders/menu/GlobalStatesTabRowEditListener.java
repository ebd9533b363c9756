/*
 * Listener for a row's edit dialog that reloads the tab's items after a save and does nothing on
 * cancel.
 */
package app.folders.menu;

import app.state.StateDef;
import app.customstate.ui.CustomStateListener;

class GlobalStatesTabRowEditListener
implements CustomStateListener {
    final GlobalStatesTab owner;

    GlobalStatesTabRowEditListener(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
    }

    @Override
    public void onSave(StateDef state) {
        this.owner.reloadItems();
    }

    @Override
    public void onCancel() {
    }
}
