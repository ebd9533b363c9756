/*
 * Drop-down cell for the start/stop choice in a StreamingEvent editor, painting each label on the
 * given background color.
 */
package app.xsplit.event;

import javafx.scene.control.ListCell;

class StreamStateCell extends ListCell<String> {

    final StreamingEvent parent;
    final private String color;

    StreamStateCell(StreamingEvent event, String color) {
        super();
        this.parent = event;
        this.color = color;
    }

    /**
     * super.updateItem runs first. Empty or null items clear text and style, so recycled cells
     * hold no earlier label.
     */
    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");

        } else {
            setText(null);
            setStyle(null);
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        updateCell(item, empty);
    }
}
