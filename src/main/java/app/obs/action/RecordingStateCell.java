/*
 * Renders each entry of the recording-state dropdown with its label on a fixed background colour.
 * Empty cells are reset to no text and no style.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class RecordingStateCell extends ListCell<String> {
    final ObsRecordingStateAction owner;

    private final String color;

    RecordingStateCell(ObsRecordingStateAction owner, String color) {
        this.owner = owner;
        this.color = color;
    }

    protected void applyItem(String item, boolean empty) {
        // The base updateItem is called first, so ListCell keeps its own state current before the
        // text and style are set.
        super.updateItem(item, empty);

        // Cells are reused as the list changes, so an empty cell must clear both the text and the
        // style to avoid showing a stale entry.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        applyItem(item, empty);
    }
}
