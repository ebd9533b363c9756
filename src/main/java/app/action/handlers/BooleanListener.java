package app.action.handlers;

import app.core.ui.ValueChangeListener2;

class BooleanListener implements ValueChangeListener2 {

	final TouchObjectRow owner;

	BooleanListener(TouchObjectRow w) {
		this.owner = w;
	}

	/**
	 * Despite its name, the parameter is stored as the row's current toggle state.
	 */
	@Override
	public void onValueChanged(boolean oldValue) {
		owner.value = oldValue;
	}
}
