/*
 * Draws each XSplitScene in the scene combo box list by its name, on the background colour given
 * at construction. Empty or null rows have their text and style cleared, so a reused cell does not
 * keep the look of the scene it showed before.
 */
package app.xsplit.action;

import app.xsplit.XSplitScene;

import javafx.scene.control.ListCell;

class SceneCell
        extends ListCell<XSplitScene> {
    final SetSceneAction action;
    private final String color;

    SceneCell(final SetSceneAction action, final String color) {
        this.action = action;
        this.color = color;
    }

    protected void updateCell(final XSplitScene prop, final boolean empty) {
        super.updateItem(prop, empty);

        if (!empty && prop != null) {
            this.setText(prop.getName());
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }

    @Override
    protected void updateItem(final XSplitScene item, final boolean empty) {
        this.updateCell(item, empty);
    }
}
