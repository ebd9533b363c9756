/*
 * Draws each scene name in the scene dropdown that createExtraPane builds on the alternate theme
 * color passed in.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class SceneCell extends ListCell<String> {

    final SceneFilterVisibilityAction owner;
    private final String color;

    SceneCell(SceneFilterVisibilityAction owner, String color) {
        this.owner = owner;
        this.color = color;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells that become empty or null lose their text and style, so scrolling shows no
        // leftover names.
        if (!empty && item != null) {
            this.setText(item);
            this.setStyle("-fx-background-color: " + this.color + ";");
        } else {
            this.setText(null);
            this.setStyle(null);
        }
    }

}
