/*
 * Callback pair through which the custom state dialog reports save or cancel.
 */
package app.customstate.ui;

import app.state.StateDef;

public interface CustomStateListener {
	public void onSave(StateDef stateDef);
	public void onCancel();
}
