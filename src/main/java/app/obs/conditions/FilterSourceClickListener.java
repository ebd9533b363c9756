package app.obs.conditions;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

/**
 * Opens the source picker for the filter trigger when the source field is clicked.
 */
class FilterSourceClickListener implements DropdownListener {
    final ObsSourceFilterEvent owner;
    FilterSourceClickListener(ObsSourceFilterEvent owner){
        this.owner = owner;
    }

    @Override
    public void onClick(DropdownField component) {
        owner.showSourceDialog();
    }
}
