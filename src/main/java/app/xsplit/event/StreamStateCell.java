package app.xsplit.event;

import javafx.scene.control.ListCell;

/**
 * Cell for the live state list that paints filled rows in the track colour and clears empty rows.
 */
class StreamStateCell extends ListCell<String> {

    final StreamingEvent parent;
    final private String to;

    StreamStateCell(StreamingEvent scene, String to) {
        super();
        this.parent = scene;
        this.to = to;
    }

    protected void updateCell(String item, boolean empty) {
        super.updateItem(item, empty);
        // Empty or null items reset the text and style, so a reused cell shows nothing stale.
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
