/*
 * Drop-down cell for the is/is-not choice in the scene-change editor, painting each string on the
 * editor's track color.
 */
package app.xsplit.event;

import javafx.scene.control.ListCell;

class SceneNameCell extends ListCell<String> {

    final SceneChangeEvent parent;
    final private String color;

    SceneNameCell(SceneChangeEvent event, String color) {
        super();
        this.parent = event;
        this.color = color;
    }

    /**
     * Empty or null items reset text and style, so a recycled cell keeps no stale label or color.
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
