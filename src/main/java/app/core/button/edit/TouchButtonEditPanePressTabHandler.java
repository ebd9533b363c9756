/*
 * Reacts to events on one tab of the button edit pane. Unless the owner's active flag is set, a
 * selected tab refreshes the owner's active list and sets the action pane to mode 0. Refreshing
 * happens even when no action pane exists.
 */
package app.core.button.edit;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.control.Tab;

class TouchButtonEditPanePressTabHandler implements EventHandler<Event> {
    final TouchButtonEditPane owner;
    private final Tab tab;

    TouchButtonEditPanePressTabHandler(TouchButtonEditPane owner, Tab tab) {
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
            // Only this tab checks the action panel for null before using it.
            if (owner.pane != null) {
                owner.pane.setMode(0);
            }
        }
    }
}
