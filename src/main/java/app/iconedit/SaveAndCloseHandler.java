/*
 * Handles the save button: it saves the icon, then clears IconEditor.instance and closes. When the
 * owner is a ButtonEditorFrame, it also refreshes that frame, clears its selection and sends the
 * image.
 */
package app.iconedit;

import app.frames.ButtonEditorFrame;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class SaveAndCloseHandler implements EventHandler<ActionEvent> {

	final IconEditor editor;
	private final Stage stage;

	SaveAndCloseHandler(IconEditor editor, Stage owner) {
		this.editor = editor;
		stage = owner;
	}

	@Override
	public void handle(ActionEvent e) {
		editor.saveIcon(stage);
		IconEditor.instance = null;
		editor.close();

		if (stage instanceof ButtonEditorFrame) {
			((ButtonEditorFrame) stage).updateLeftPanel(true);
			((ButtonEditorFrame) stage).clearSelection();
			((ButtonEditorFrame) stage).sendImage();

		}
	}
}
