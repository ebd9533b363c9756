/*
 * Table row that highlights itself when its StateNode is in the tab's selectedItems. It is
 * restyled on each update, so the highlight follows the item and not the reused row object.
 */
package app.folders.menu;

import app.state.StateNode;

import javafx.scene.control.TableRow;

class GlobalStatesTabSelectableRow
extends TableRow<StateNode> {
    final GlobalStatesTab owner;

    GlobalStatesTabSelectableRow(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
    }

    @Override
    protected void updateItem(StateNode item, boolean empty) {
        super.updateItem(item, empty);
        if (item != null) {
            if (this.owner.selectedItems.contains(item)) {
                // A translucent white background marks a selected row.
                this.setStyle("-fx-background-color: #ffffff44;");
            } else {
                this.setStyle("");
            }
        } else {
            // Reused rows must lose any earlier highlight, so empty rows are reset as well.
            this.setStyle("");
        }
    }
}
