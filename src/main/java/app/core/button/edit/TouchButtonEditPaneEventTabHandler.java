/*
 * Reacts to events on one tab of the button edit pane. Unless the owner's active flag is set, a
 * selected tab refreshes the owner's active list and then sets the owner's action pane to mode 1.
 */
package app.core.button.edit;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

class TouchButtonEditPaneEventTabHandler implements EventHandler<Event> {
    final TouchButtonEditPane owner;
    private final Tab tab;

    TouchButtonEditPaneEventTabHandler(TouchButtonEditPane owner, Tab tab) {
        this.owner = owner;
        this.tab = tab;
    }

    @Override
    public void handle(Event event) {
        if (owner.active.get()) {
            return;
        }
        if (tab.isSelected()) {
            owner.refreshActiveList();
            owner.pane.setMode(1);
        }
    }
}
