/*
 * JavaFX handler that ties one action to one choice item: firing it sets the action's icon path to
 * the item's id in text form, so each choice option gets its own handler instance.
 */
package app.action.handlers;

import app.core.model4.ChoiceItem;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class ChangeButtonVisualsActionOptionHandler implements EventHandler<ActionEvent> {

    @Override
    public void handle(ActionEvent event) {
        // The id is stored as its string form, so an item whose id is 7 sets the icon path to "7".
        action.setIconPath(String.valueOf(item.getId()));
    }

    final ChangeButtonVisualsAction action;

    private final ChoiceItem item;

    ChangeButtonVisualsActionOptionHandler(ChangeButtonVisualsAction action, ChoiceItem item) {
        this.action = action;
        this.item = item;
    }
}
