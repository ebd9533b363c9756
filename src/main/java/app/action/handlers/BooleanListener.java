package app.action.handlers;

import app.core.ui.ValueChangeListener2;

class BooleanListener implements ValueChangeListener2 {

	final TouchObjectRow owner;

	BooleanListener(TouchObjectRow owner) {
		this.owner = owner;
	}

	/**
	 * The new toggle state is stored as the row's current value.
	 */
	@Override
	public void onValueChanged(boolean value) {
		owner.value = value;
	}
}
