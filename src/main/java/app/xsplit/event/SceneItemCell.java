/*
 * Renders each XSplitScene in the scene picker's drop-down as its toString text on the given
 * background color.
 */
package app.xsplit.event;

import app.xsplit.XSplitScene;

import javafx.scene.control.ListCell;

class SceneItemCell extends ListCell<XSplitScene> {

    final SceneChangeEvent parent;
    final private String color;

    SceneItemCell(SceneChangeEvent event, String color) {
        super();
        this.parent = event;
        this.color = color;
    }

    /**
     * super.updateItem runs first, as ListCell requires. Empty or null items clear both text and
     * style, so a reused cell shows no earlier scene.
     */
    protected void updateCell(XSplitScene item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null) {
            setText(item.toString());
            setStyle("-fx-background-color: " + color + ";");

        } else {
            setText(null);
            setStyle(null);
        }

    }

    @Override
    protected void updateItem(XSplitScene item, boolean empty) {
        updateCell(item, empty);
    }
}
