/*
 * Renders the state-name entries of a StateChangeAction dropdown, giving each filled cell the
 * background colour held in colorHex.
 */
package app.obs.event;

import javafx.scene.control.ListCell;

class StateChangeActionValueStateNameCell extends ListCell<String> {

    final StateChangeAction action;
    private final String colorHex;

    StateChangeActionValueStateNameCell(final StateChangeAction action, final String colorHex) {
        this.action = action;
        this.colorHex = colorHex;
    }

    @Override
    protected void updateItem(final String item, final boolean empty) {
        super.updateItem(item, empty);
        // Resetting both text and style on empty or null items keeps a recycled cell from showing
        // a previous entry or its colour.
        if (empty || item == null) {
            this.setText(null);
            this.setStyle(null);
        } else {
            this.setText(item);
            this.setStyle("-fx-background-color: " + colorHex + ";");
        }
    }
}
