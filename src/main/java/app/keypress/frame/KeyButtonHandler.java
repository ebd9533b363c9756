/*
 * Handles a click on one key button in the grid. It appends that button's fixed code to the
 * frame's selection unless the code is already there, shows a notice for a duplicate, and then
 * returns focus to the layout.
 */
package app.keypress.frame;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class KeyButtonHandler implements EventHandler<ActionEvent>
{

	final AddKeyPressActionFrame2 frame;

	private final Integer keyCode;

	KeyButtonHandler(AddKeyPressActionFrame2 frame, Integer keyCode)
	{
		this.frame = frame;
		this.keyCode = keyCode;
	}

	public void addKey(ActionEvent event){

		if(!frame.keyCodes.contains(keyCode)){
			frame.keyCodes.add(keyCode);
			frame.updateKeyDisplay();
		}
		else{
			NotificationWindow.showInfo(frame,
					Messages.getMessage("Message.key_already_added_in_keypress"));
		}
		frame.layout.requestFocus();
	}

	@Override
	public void handle(ActionEvent event) {
		addKey(event);
	}
}
