package app.obs.conditions;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

/**
 * Opens the source picker for the mute trigger when the source field is clicked.
 */
class MuteSourceClickListener implements DropdownListener {
    final ObsSourceMuteEvent owner;
    MuteSourceClickListener(ObsSourceMuteEvent owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DropdownField component) {
        owner.showSourceDialog();
    }
}
