/*
 * buildRow attaches this listener to the scene picker field, and a click on that field opens the
 * owner's scene picker window.
 */
package app.obs.action;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

class PickerOpenHandler implements DropdownListener {

    final SceneFilterVisibilityAction owner;

    PickerOpenHandler(SceneFilterVisibilityAction owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DropdownField field) {
        this.owner.openSourcePicker();
    }
}
