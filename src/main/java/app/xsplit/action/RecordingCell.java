/*
 * Renders recording command labels in the combo box list, setting the text and a background from
 * the colour string passed at construction. Empty or null cells clear both text and style, which
 * matters because JavaFX reuses cells for different rows.
 */
package app.xsplit.action;

import javafx.scene.control.ListCell;

class RecordingCell
extends ListCell<String> {
    final RecordingAction action;
    private final String color;

    RecordingCell(final RecordingAction action, final String color) {
        this.action = action;
        this.color = color;
    }

    protected void updateCell(final String prop, final boolean empty) {
        super.updateItem(prop, empty);
        if (!empty && prop != null) {
            this.setText(prop);
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }

    @Override
    protected void updateItem(final String item, final boolean empty) {
        this.updateCell(item, empty);
    }
}
