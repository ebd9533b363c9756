/*
 * Validates the dialog's audio path and volume, showing an error and leaving the dialog open on
 * the first failure. On success it refreshes the owning editor in edit mode, or otherwise adds a
 * new PlayAudioAction to it, and then hides the dialog.
 */
package app.playaudio.ui;

import app.core.dialogs.NotificationWindow;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.media.actions.PlayAudioAction;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class ConfirmHandler implements EventHandler<ActionEvent> {
	final AddPlayAudioActionFrame frame;
	private final Stage stage;

	ConfirmHandler(AddPlayAudioActionFrame frame, Stage stage) {
		this.frame = frame;
		this.stage = stage;
	}

	/**
	 * Checks run in this order: path not blank, volume not blank, volume parses, volume within 1
	 * to 100.
	 */
	public void confirm(ActionEvent e) {
		if (frame.audioPathField.getText() == null || frame.audioPathField.getText().trim().isEmpty()) {
			NotificationWindow.showError(frame, Messages.getMessage("AddPlayAudioActionFrame.Message_not_selected_audio_action_not_added"));
			return;
		}

		if (frame.volumeField.getText() == null || frame.volumeField.getText().trim().isEmpty()) {
			NotificationWindow.showError(frame, Messages.getMessage("AddPlayAudioActionFrame.Message_volume_not_set"));
			return;
		}

		int _volume = 100;

		try {
			// Parses the untrimmed text, so " 50" passes the blank check but fails here. "150"
			// parses but fails the range check below, "0" fails it too, and "100" passes.
			_volume = Integer.parseInt(frame.volumeField.getText());
		} catch (Exception ex) {
			NotificationWindow.showError(frame, Messages.getMessage("AddPlayAudioActionFrame.Message_volume_not_correct"));
			return;
		}

		if (_volume < 1 || _volume > 100) {
			NotificationWindow.showError(frame, Messages.getMessage("AddPlayAudioActionFrame.Message_volume_not_correct"));
			return;
		}

		if (frame.editMode) {
			// Edit mode builds no new action: a ButtonEditorFrame gets undo and a FlowEditorStage
			// gets refresh.
			if (stage instanceof ButtonEditorFrame) {
				((ButtonEditorFrame) this.stage).undo();
			} else if (stage instanceof FlowEditorStage) {
				((FlowEditorStage) this.stage).refresh();
			}
		} else {
			PlayAudioAction action = new PlayAudioAction();
			action.setAudioPath(frame.audioPathField.getText());
			// Volume is stored as its decimal string, for example "75".
			action.putValue("KEY_VOLUME_PERCENTAGE", "" + _volume);

			// For any other stage type the action is not handed on, yet the dialog still closes
			// below.
			if (stage instanceof ButtonEditorFrame) {
				((ButtonEditorFrame) this.stage).handleAction(action, frame.actionIndex);
			} else if (stage instanceof FlowEditorStage) {
				((FlowEditorStage) this.stage).addAction(action);
			}
		}

		frame.hide();

	}

	@Override
	public void handle(ActionEvent e) {
		confirm(e);
	}
}
