/*
 * Draws each entry of the On/Off dropdown that buildRow creates on the alternate theme color
 * passed in.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class VisibilityCell extends ListCell<String> {

    final SceneFilterVisibilityAction owner;
    private final String color;

    VisibilityCell(SceneFilterVisibilityAction owner, String color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // A reused cell that becomes empty or null clears its text and style, so no old entry
        // lingers.
        if (!empty && item != null) {
            this.setText(item);
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }

}
