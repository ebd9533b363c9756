/*
 * Table cell that shows how many leaves each row's node holds, followed by a singular or plural
 * word. It reads the row's StateNode and ignores the String item it is given. Ctrl-dragging across
 * the cell toggles row selection on the tab.
 */
package app.folders.menu;

import app.state.StateNode;
import app.frames.Messages;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class GlobalStatesTabCountCell
extends TableCell<StateNode, String> {
    final GlobalStatesTab owner;

    GlobalStatesTabCountCell(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
        // Ctrl+drag toggles the selection of every row passed over
        this.setOnDragDetected(e -> {
            if (e.isControlDown()) {
                // startFullDrag begins a full press-drag-release gesture, which is what makes
                // other cells receive the MOUSE_DRAG_ENTERED events handled below.
                this.startFullDrag();
            }
        });
        this.setOnMouseDragEntered(e -> {
            if (e.isControlDown()) {
                globalStatesTab.toggleItemSelection(this.getTableRow());
            }
        });
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        Label label;
        super.updateItem(item, empty);
        // Cells are reused, so text and graphic are cleared first. An empty row, or a row without
        // an item, then shows nothing.
        this.setText(null);
        this.setGraphic(null);
        if (!empty && this.getTableRow() != null) {
            String labelText = "";
            StateNode rowItem = (StateNode)this.getTableRow().getItem();
            if (rowItem != null) {
                HBox container = new HBox();
                HBox labelBox = new HBox();
                StageControls.setPaneHeight(labelBox, 32);
                labelText = rowItem.countLeaves() + " ";
                // Only a count above 1 uses the plural postfix. A count of 3 gives "3 " plus the
                // plural word, while 1 and 0 both get the singular one.
                labelText = rowItem.countLeaves() > 1 ? labelText + Messages.getMessage("Values.list_item_count_postfix_multiple") : labelText + Messages.getMessage("Values.list_item_count_postfix_single");
                label = new Label(labelText);
                StageControls.setControlHeight(label, 32);
                label.setStyle("-fx-padding: 0 0 0 0;" + "-fx-font-size: 14px;" + "-fx-font-family: 'Poppins';" + "-fx-text-fill: #c0c0c0;");
                label.setWrapText(true);
                labelBox.getChildren().add(label);
                label.setAlignment(Pos.CENTER_LEFT);
                container.getChildren().add(labelBox);
                // A 7-pixel top inset lines this label up with the other cells in the row.
                container.setPadding(new Insets(7.0, 0.0, 0.0, 0.0));
                this.setGraphic(container);
            }
        }
    }
}
