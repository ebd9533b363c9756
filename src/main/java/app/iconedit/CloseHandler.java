/*
 * Handles the title bar's close action like cancel: it clears IconEditor.instance and closes
 * without saving.
 */
package app.iconedit;

import javafx.event.Event;
import javafx.event.EventHandler;

class CloseHandler implements EventHandler<Event> {

	final IconEditor editor;

	CloseHandler(IconEditor editor) {
		this.editor = editor;
	}

	@Override
	public void handle(Event e) {
		IconEditor.instance = null;
		editor.close();
	}
}
