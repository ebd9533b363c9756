package app.xsplit.action;

import app.xsplit.Scene2;

import javafx.scene.control.ListCell;

/**
 * List cell that shows a scene by its name on the given background color and clears text and style
 * for empty rows.
 */
class SceneCell
        extends ListCell<Scene2> {
    final SetSceneAction action;
    private final String color;

    SceneCell(final SetSceneAction action, final String color) {
        this.action = action;
        this.color = color;
    }

    protected void updateCell(final Scene2 prop, final boolean empty) {
        // The superclass call must come first so the empty and item state are set before this cell
        // changes text and style.
        super.updateItem(prop, empty);

        if (!empty && prop != null) {
            this.setText(prop.getName());
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            // Clearing both text and style stops a reused cell from keeping an earlier scene's
            // look.
            this.setText(null);
            this.setStyle(null);
        }
    }

    @Override
    protected void updateItem(final Scene2 item, final boolean empty) {
        this.updateCell(item, empty);
    }
}
