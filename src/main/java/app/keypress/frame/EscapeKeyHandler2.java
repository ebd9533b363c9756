package app.keypress.frame;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * Escape closes the frame without saving; any other key shows a hint to use the buttons.
 */
class EscapeKeyHandler2 implements EventHandler<KeyEvent> {
    final KeyPressActionFrame2 frame;

    EscapeKeyHandler2(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    public void onKeyPressed(KeyEvent event) {
        if(event.getCode() == KeyCode.ESCAPE) {
            frame.self.hide();
        }else{
            NotificationWindow.showInfo(frame, Messages.getMessage("AddKeyPressActionFrame.you_need_to_use_the_button"));
        }
    }

    @Override
    public void handle(KeyEvent event) {
        onKeyPressed(event);
    }
}
