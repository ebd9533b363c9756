package app.twitch.action;

import javafx.scene.control.ListCell;

/**
 * Combo box list cell that paints each non-empty item on the given alternate colour.
 */
class SubscribersOnCell extends ListCell<String> {
    private final String backgroundColor;
    SubscribersOnCell(String scAlt) {
        super();
        backgroundColor = scAlt;
    }

    protected void renderItem(String s, boolean b) {
        super.updateItem(s, b);
        // Cells are reused, so empty cells must clear text and style or they keep showing an
        // earlier item.
        if (b || s == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(s);
            setStyle("-fx-background-color: " + backgroundColor + ";");
        }
    }

    @Override
    protected void updateItem(String s, boolean b) {
        renderItem(s, b);
    }
}
