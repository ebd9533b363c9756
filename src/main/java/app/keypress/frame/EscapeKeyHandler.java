/*
 * Handles key presses on the frame's scene. Escape closes the frame without saving, and every
 * other key shows an info notice.
 */
package app.keypress.frame;

import app.core.dialogs.NotificationWindow;
import app.frames.Messages;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

class EscapeKeyHandler implements EventHandler<KeyEvent> {
    final KeyPressActionFrame owner;

    EscapeKeyHandler(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    public void onKey(KeyEvent e) {
        if(e.getCode() == KeyCode.ESCAPE){
            owner.self.hide();
        }else {
            // Keys are picked only through the on-screen buttons, so a typed key selects nothing
            // and only shows this notice.
            NotificationWindow.showInfo(owner, Messages.getMessage("AddKeyPressActionFrame.you_need_to_use_the_button"));
        }
    }

    @Override
    public void handle(KeyEvent event) {
        onKey(event);
    }
}
