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

	/**
	 * JavaFX KeyCode values are added straight into keyCodes, so both kinds of code share one
	 * list.
	 */
	public void onKeyPressed(KeyEvent arg0) 
	{


		// AltGr is recorded as Alt
		if(arg0.getCode().getCode() == 65406){
			if(!frame.keyCodes.contains(18)){
				frame.keyCodes.add(18);
				frame.updateKeyDisplay();
			}else{
				NotificationWindow.showInfo(frame, Messages.getMessage("Message.key_already_added_in_keypress"));
			}
		}
		else

			//an actual valid keycode, arrows, function keys, system keys, etc
		{
			if(!(frame.keyCodes.contains(arg0.getCode().getCode())))
			{
				frame.keyCodes.add(arg0.getCode().getCode());
				frame.updateKeyDisplay();
			}

			else
			{
				NotificationWindow.showInfo(frame, Messages.getMessage("Message.key_already_added_in_keypress"));
			}
		}	
		// Consumed so the key press is not passed on to other handlers.
		arg0.consume();
	}

	@Override
	public void handle(KeyEvent arg0) {
		onKeyPressed((KeyEvent) arg0);
	}
}
