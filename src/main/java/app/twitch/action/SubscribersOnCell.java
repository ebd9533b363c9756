/*
 * Draws combo box list entries as text over one background color fixed at construction; updateItem
 * simply delegates to renderItem.
 */
package app.twitch.action;

import javafx.scene.control.ListCell;

class SubscribersOnCell extends ListCell<String> {
    private final String backgroundColor;
    SubscribersOnCell(String backgroundColor) {
        super();
        this.backgroundColor = backgroundColor;
    }

    protected void renderItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused and can turn empty, so both text and style are cleared to avoid a
        // leftover background color.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: " + backgroundColor + ";");
        }
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        renderItem(item, empty);
    }
}
