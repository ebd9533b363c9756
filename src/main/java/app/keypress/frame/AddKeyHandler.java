/*
 * Button action bound to one key: it appends that key to the frame's shared selected-key list and
 * redraws the selected row, or shows an info notice when the list already holds the key.
 */
package app.keypress.frame;

import app.keyboard.KeyEntry;
import app.core.dialogs.NotificationWindow;
import app.frames.Messages;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class AddKeyHandler implements EventHandler<ActionEvent> {
    final KeyPressActionFrame2 frame;
    private final KeyEntry key;

    AddKeyHandler(KeyPressActionFrame2 frame, KeyEntry key) {
        this.frame = frame;
        this.key = key;
    }

    public void addKey(ActionEvent event) {
        // Each key may only be added once.
        if (!frame.selectedKeys.contains(key)){
            frame.selectedKeys.add(key);
            // The row is rebuilt from the whole list, so the new key appears at its end.
            frame.refreshSelected();
        }else{
            NotificationWindow.showInfo(frame, Messages.getMessage("Message.key_already_added_in_keypress"));
        }
    }

    @Override
    public void handle(ActionEvent event) {
        addKey(event);
    }
}
