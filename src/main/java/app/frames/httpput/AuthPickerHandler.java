/*
 * Opens the variable context menu when the authorization "+" button fires. It wires up a fresh
 * AuthPickedHandler, so the chosen entry lands in the authorization field.
 */
package app.frames.httpput;

import app.core.updater.ContextMenuBuilder;

import java.awt.MouseInfo;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;

class AuthPickerHandler implements EventHandler<ActionEvent> {
    final HttpPutActionStage owner;
    private final Button button;

    AuthPickerHandler(HttpPutActionStage thePopup, Button button) {
        owner = thePopup;
        this.button = button;
    }

    public void showOptions(ActionEvent event) {
        // A new listener is built on each click. The menu opens on the button's window at the
        // mouse pointer's current screen position, read through AWT.
        ContextMenuBuilder.buildContextMenu(null, new AuthPickedHandler(this), true)
            .show(button.getScene().getWindow(), MouseInfo.getPointerInfo().getLocation().x, MouseInfo.getPointerInfo().getLocation().y);
    }

    @Override
    public void handle(ActionEvent event) {
        showOptions(event);
    }
}
