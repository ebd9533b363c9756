/*
 * Menu action that gives every selected value the palette color at a fixed index. It updates both
 * each node's StateDef and the ValueManager entry for that state id. It then clears the selection
 * and schedules a reload.
 */
package app.folders.menu;

import app.state.StateNode;

import java.util.Iterator;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class GlobalStatesTabSelectionColorHandler
implements EventHandler<ActionEvent> {
    final GlobalStatesTab owner;
    private final int index;

    GlobalStatesTabSelectionColorHandler(GlobalStatesTab globalStatesTab, int index) {
        this.owner = globalStatesTab;
        this.index = index;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        StateNode node;
        // Apply the chosen color to every selected item
        Iterator<StateNode> iterator = this.owner.selectedItems.iterator();
        while (iterator.hasNext()) {
            node = iterator.next();
            // The color is set on the StateDef first, and the line below passes that same value to
            // ValueManager by state id.
            node.getStateDef().setColor(ValueManager.colorHexes[this.index]);
            ValueManager.getInstance().setColorOf(node.getStateDef().getStateId(), node.getStateDef().getColor());
        }
        this.owner.clearSelection();
        // runLater defers the reload until after the current event has been handled on the FX
        // thread.
        Platform.runLater(() -> this.owner.reloadItems());
    }
}
