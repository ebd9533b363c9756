/*
 * Keyboard handler for the flow editor stage. Escape clears the action-list selection or closes
 * the editor. Delete removes the selected actions after a confirmation. Control (Command on macOS)
 * with C, V or A copies, pastes or selects all. Every key event is consumed at the end.
 */
package app.frames;

import app.core.dialogs.Dialogs;
import app.util.OsUtils;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class FlowEditorStageKeyHandler implements EventHandler<KeyEvent> {
	final FlowEditorStage editor;

	FlowEditorStageKeyHandler(FlowEditorStage flowEditorStage) {
		this.editor = flowEditorStage;
	}

	public void handle(KeyEvent event) {
		if (event.getCode() == KeyCode.ESCAPE) {
			// Escape first clears a selection in the selected action list; otherwise the saving
			// flag is cleared even when it blocked the close.
			if (!this.editor.getSelectedActionList().clearSelection2()) {
				if (!this.editor.saving.get()) {
					this.editor.saveWindowSize();
					this.editor.hide();
					this.editor.cleanup();
				}
				this.editor.saving.set(false);
			}
		} else if (event.getCode() == KeyCode.DELETE) {
			if (this.editor.getSelectedActionList().hasSelection() && Dialogs.confirm(
					Messages.getMessage("MultiActionSelection.sure_to_delete_all_selected"))) {
				this.editor.getSelectedActionList().removeSelected();
				this.editor.updateActions();
			}
		} else {
			boolean controlDown = event.isControlDown();
			// On macOS the meta (Command) key takes the place of Control, so Control alone does
			// nothing there.
			if (OsUtils.isMac()) {
				controlDown = event.isMetaDown();
			}
			if (controlDown) {
				if (event.getCode() == KeyCode.C) {
					this.editor.getSelectedActionList().copyActions(null);
				} else if ((event.getCode() == KeyCode.V) && (!event.isConsumed())) {
					// Paste runs only for an event not yet consumed, and consuming it first keeps
					// the same event from pasting a second time.
					event.consume();
					this.editor.getSelectedActionList().pasteActionsAt(99999);
					this.editor.updateActions();
				} else if (event.getCode() == KeyCode.A) {
					this.editor.getSelectedActionList().selectAll2();
				}
			}
		}

		event.consume();
	}
}
