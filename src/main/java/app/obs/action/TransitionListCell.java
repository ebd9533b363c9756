/*
 * Draws each transition name in the dropdown list on the alternate theme color given at
 * construction.
 */
package app.obs.action;

import javafx.scene.control.ListCell;

class TransitionListCell extends ListCell<String> {
    final ObsSetTransitionAction action;
    private final String color;

    TransitionListCell(ObsSetTransitionAction action, String color) {
        super();
        this.action = action;
        this.color = color;
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused as the list scrolls, so an empty cell must drop the text and color left
        // from an earlier item.
        if (empty || item == null) {
            setText(null);
            setStyle(null);
        } else {
            setText(item);
            setStyle("-fx-background-color: " + color + ";");
        }
    }
}
