/*
 * Handles key presses on the frame's scene and turns the JavaFX key code into an entry in the
 * frame's key list. AltGr is stored as the AWT Alt code, and every other key stores its own code.
 * A code already in the list shows a notice instead of being added again.
 */
package app.keypress.frame;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

class KeyPressedHandler implements EventHandler<KeyEvent>
{

	final AddKeyPressActionFrame2 frame;

	KeyPressedHandler(AddKeyPressActionFrame2 frame)
	{
		this.frame = frame;
	}

	public void onKeyPressed(KeyEvent event) 
	{


		// AltGr is recorded as Alt
		if(event.getCode().getCode() == java.awt.event.KeyEvent.VK_ALT_GRAPH){
			if(!frame.keyCodes.contains(java.awt.event.KeyEvent.VK_ALT)){
				frame.keyCodes.add(java.awt.event.KeyEvent.VK_ALT);
				frame.updateKeyDisplay();
			}else{
				NotificationWindow.showInfo(frame, Messages.getMessage("Message.key_already_added_in_keypress"));
			}
		}
		else

			//an actual valid keycode, arrows, function keys, system keys, etc
		{
			if(!(frame.keyCodes.contains(event.getCode().getCode())))
			{
				frame.keyCodes.add(event.getCode().getCode());
				frame.updateKeyDisplay();
			}

			else
			{
				NotificationWindow.showInfo(frame, Messages.getMessage("Message.key_already_added_in_keypress"));
			}
		}	
		// Consumed in every branch, so the press goes no further whether it was recorded or
		// rejected.
		event.consume();
	}

	@Override
	public void handle(KeyEvent event) {
		onKeyPressed(event);
	}
}
