/*
 * Passes a click on the scene DropdownField to the owner, which opens the scene selector.
 */
package app.obs.event;

import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;

class PickerClickHandler implements DropdownListener {

	final OnStateChangeEvent owner;

	PickerClickHandler(OnStateChangeEvent owner) {
		this.owner = owner;
	}

	@Override
	public void onClick(DropdownField boundTo) {
		this.owner.openValuePicker();
	}
}
