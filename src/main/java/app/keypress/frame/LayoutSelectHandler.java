/*
 * Handles a combo box selection by storing the chosen layout code on the frame and in preferences,
 * then rebuilding the key buttons for that code.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;
import app.core.utilities.Pref;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class LayoutSelectHandler implements EventHandler<ActionEvent> {

    final KeyPressActionFrame owner;

    LayoutSelectHandler(KeyPressActionFrame owner) {
        this.owner = owner;
    }

    public void applyLayout(ActionEvent e){
        // A null value is ignored, which leaves the code, the preference and the buttons
        // unchanged.
        if (owner.layoutCombo.getValue() != null) {
            KeyboardLayout l = owner.layoutCombo.getValue();
            owner.layoutCode = l.getCode();
            Pref.getInstance().setKeyboardLocale(l.getCode());
            owner.rebuildQuickButtons();
        }
    }

    @Override
    public void handle(ActionEvent event) {
        applyLayout(event);
    }
}
