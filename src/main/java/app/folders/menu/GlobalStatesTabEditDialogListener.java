/*
 * Listener for the state edit dialog that reloads the tab's items after a save.
 */
package app.folders.menu;

import app.state.StateDef;
import app.customstate.ui.CustomStateListener;

class GlobalStatesTabEditDialogListener
implements CustomStateListener {
    final GlobalStatesTab owner;

    GlobalStatesTabEditDialogListener(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
    }

    @Override
    public void onSave(StateDef state) {
        this.owner.reloadItems();
    }

    /**
     * Cancelling leaves the table as it is.
     */
    @Override
    public void onCancel() {
    }
}
