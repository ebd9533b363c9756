package app.folders.menu;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.TableRow;

class GlobalStatesTab$11
implements EventHandler<ActionEvent> {
    final GlobalStatesTab owner;
    private final TableRow row;
    private final int index;

    GlobalStatesTab$11(GlobalStatesTab globalStatesTab, TableRow tableRow, int n) {
        this.owner = globalStatesTab;
        this.row = tableRow;
        this.index = n;
    }

    @Override
    public void handle(ActionEvent actionEvent) {
        this.owner.setItemValue(this.row, ValueManager.colorHexes[this.index]);
    }
}
