/*
 * Draws each string item of the filter dropdown that createExtraPane creates on the fixed color
 * passed in, here the alternate theme color.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class FilterCellAlt extends ListCell<String> {

    final SceneFilterVisibilityAction owner;
    private final String color;

    FilterCellAlt(SceneFilterVisibilityAction owner, String color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // An empty or null reused cell drops its text and style so no stale entry stays visible.
        if (!empty && item != null) {
            this.setText(item);
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }

}
