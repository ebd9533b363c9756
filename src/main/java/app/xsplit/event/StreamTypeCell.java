/*
 * Drop-down cell listing streaming service names in the StreamingEvent editor, each on the given
 * background color.
 */
package app.xsplit.event;

import javafx.scene.control.ListCell;

class StreamTypeCell extends ListCell<String> {

    final StreamingEvent parent;
    final private String color;

    StreamTypeCell(StreamingEvent event, String color) {
        super();
        this.parent = event;
        this.color = color;
    }

    /**
     * super.updateItem runs first. An empty or null item clears text and style, so a reused cell
     * shows no old service name.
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
