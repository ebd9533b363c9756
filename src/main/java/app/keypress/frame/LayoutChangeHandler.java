/*
 * Combo box action that makes the chosen layout current. It stores the layout's id in the frame
 * and in the keyboard preference, then rebuilds the key buttons for that layout.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;
import app.core.utilities.Pref;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class LayoutChangeHandler implements EventHandler<ActionEvent> {
    final KeyPressActionFrame2 frame;

    LayoutChangeHandler(KeyPressActionFrame2 frame) {
        this.frame = frame;
    }

    public void onLayoutChanged(ActionEvent event) {
        // A null value means nothing is selected, so the id, preference and buttons stay as they
        // were.
        if (frame.layoutCombo.getValue() != null){
            KeyboardLayout layout = frame.layoutCombo.getValue();
            frame.layoutId = layout.getId();
            Pref.getInstance().setKeyboardLocale(layout.getId());
            frame.refreshKeyButtons();
        }
    }

    @Override
    public void handle(ActionEvent event) {
        onLayoutChanged(event);
    }
}
