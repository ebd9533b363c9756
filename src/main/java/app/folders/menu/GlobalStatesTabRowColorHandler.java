/*
 * Menu action that sets one row's value to a palette color. It calls setItemValue on the tab with
 * the entry of ValueManager.colorHexes at the index fixed at construction.
 */
package app.folders.menu;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableRow;

class GlobalStatesTabRowColorHandler
implements EventHandler<ActionEvent> {
    final GlobalStatesTab owner;
    private final TableRow row;
    /**
     * Index into ValueManager.colorHexes. A value outside that array's range throws when the
     * handler runs.
     */
    private final int index;

    GlobalStatesTabRowColorHandler(GlobalStatesTab globalStatesTab, TableRow tableRow, int index) {
        this.owner = globalStatesTab;
        this.row = tableRow;
        this.index = index;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        this.owner.setItemValue(this.row, ValueManager.colorHexes[this.index]);
    }
}
