/*
 * Cancels editing: it clears the static IconEditor.instance and closes the editor without calling
 * saveIcon.
 */
package app.iconedit;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class CancelHandler implements EventHandler<ActionEvent> {

	final IconEditor editor;

	CancelHandler(IconEditor editor) {
		this.editor = editor;
	}

	@Override
	public void handle(ActionEvent e) {
		IconEditor.instance = null;
		editor.close();
	}
}
