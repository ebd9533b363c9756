/*
 * Handles the confirm button. It parses the duration field and, if the text is a whole number,
 * writes the selected keys and the duration into a KeyPressAction, hands it to the owning stage
 * and hides the frame. In edit mode the loaded action is rewritten in place; otherwise a new
 * action is built. If parsing fails, an error is shown and the frame stays open with its state
 * unchanged.
 */
package app.keypress.frame;

import app.action.input.KeyPressAction;
import app.core.dialogs.NotificationWindow;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;

import java.util.ArrayList;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.stage.Stage;

class ConfirmHandler implements EventHandler<ActionEvent>
{

	final AddKeyPressActionFrame2 frame;
	private final Stage ownerStage;

	ConfirmHandler(AddKeyPressActionFrame2 frame, Stage parentStage)
	{
		this.frame = frame;
		this.ownerStage = parentStage;
	}

	public void saveAction(ActionEvent actionEvent)
	{
		boolean durationInt = true;
		int duration = 0;
		try {
			// Integer.parseInt takes any int text, so "250" gives 250 and "0" or "-5" also pass. A
			// field holding " 250", "2.5" or nothing throws, which leads to the error branch.
			duration = Integer.parseInt(frame.durationField.getText());
		} catch (NumberFormatException e) {
			durationInt = false;
		}			

		if(durationInt){

			//execute the changes you want for edit
			if(frame.editing){

				((KeyPressAction)frame.action).setKeyCodes(new ArrayList<Integer>());
				// Codes are re-added in the frame's order after the action's list is replaced with
				// an empty one.
				for(Integer key : frame.keyCodes)
				{
					((KeyPressAction)frame.action).addKeyCode(key);
				}
				((KeyPressAction)frame.action).setDuration(duration);
				((KeyPressAction)frame.action).clearNodes();

				if(ownerStage instanceof ButtonEditorFrame){
					((ButtonEditorFrame)ownerStage).undo();
				}

				else if(ownerStage instanceof FlowEditorStage) {
					((FlowEditorStage)ownerStage).refresh();
				}
			}

			//add a new record
			else{

				KeyPressAction action = new KeyPressAction();

				// An empty selection is not rejected, so the action can be built with no key
				// codes.
				for(Integer key : frame.keyCodes)
				{
					action.addKeyCode(key);
				}
				action.setDuration(duration);

				if(ownerStage instanceof ButtonEditorFrame){
					((ButtonEditorFrame)ownerStage).handleAction(action, frame.insertIndex);
				}

				else if(ownerStage instanceof FlowEditorStage){
					((FlowEditorStage) ownerStage).addAction(action);
				}

			}
			frame.self.hide();

		}

		else{
			NotificationWindow.showError(
					frame, 
					Messages.getMessage("AddKeyPressActionFrame.message_duration_invalid")
					);
		}
	}

	@Override
	public void handle(ActionEvent event) {
		saveAction(event);
	}
}
