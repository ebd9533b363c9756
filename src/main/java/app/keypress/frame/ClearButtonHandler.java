/*
 * Handles the Clear button: empties the frame's key list, resets the strip to its placeholder
 * label and moves focus from the button back to the layout.
 */
package app.keypress.frame;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;

class ClearButtonHandler implements EventHandler<ActionEvent>
{

	final AddKeyPressActionFrame2 frame;

	ClearButtonHandler(AddKeyPressActionFrame2 frame)
	{
		this.frame = frame;
	}

	public void clearKeys(ActionEvent event){
		frame.keyCodes.clear();
		frame.keyFlow.getChildren().clear();
		frame.keyFlow.getChildren().add(frame.noKeysLabel);
		frame.layout.requestFocus();
	}

	@Override
	public void handle(ActionEvent event) {
		clearKeys(event);
	}
}
