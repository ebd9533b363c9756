/*
 * Forwards edits from an IfFileAction's template editor into that action's expected text, reading
 * the editor's current value rather than the callback argument.
 */
package app.action.writetofile;

import app.core.ui.ValueListener;

class FileSelectionListener implements ValueListener {

	/**
	 * @param owner is the owner instance
	 */
	FileSelectionListener(IfFileAction owner) {
		this.owner = owner;
	}

	final IfFileAction owner;

	@Override
	public void onValueChanged(String value) {
		owner.setTextValue(owner.fileSelector.getValue());
	}
}
