package app.xsplit.event;

import javafx.scene.control.ListCell;

/**
 * Cell for the stream type list that paints filled rows in the track colour and clears empty ones.
 */
class StreamTypeCell extends ListCell<String> {

    final StreamingEvent parent;
    final private String to;

    StreamTypeCell(StreamingEvent scene, String to) {
        super();
        this.parent = scene;
        this.to = to;
    }

    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells must have their text and style cleared when the row becomes empty.
        if (!empty && item != null) {
            setText(item);
            setStyle("-fx-background-color: " + to + ";");

        } else {
            setText(null);
            setStyle(null);
        }
    }

    @Override
    protected void updateItem(String t, boolean bln) {
        updateCell(t, bln);
    }
}
