/*
 * Forwards a click on the source DropdownField to the owning ObsSourceFilterAction, which then
 * opens its source picker.
 */
package app.obs.action;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

class ChooserClickListener implements DropdownListener {
	final ObsSourceFilterAction owner;

	ChooserClickListener(ObsSourceFilterAction owner) { this.owner=owner;
	}

	@Override
	public void onClick(DropdownField field) {
		owner.openSourcePicker();
	}
};
