package app.folders.menu;

import app.state.StateDef;
import app.customstate.ui.CustomStateListener;

class GlobalStatesTab$3
implements CustomStateListener {
    final GlobalStatesTab owner;

    GlobalStatesTab$3(GlobalStatesTab globalStatesTab) {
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
