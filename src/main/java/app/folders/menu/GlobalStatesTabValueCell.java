/*
 * Table cell that shows a value's current state as text, read from StateSystem by the StateDef's
 * state id. It ignores the String item. Unlike the other cells, it sets a graphic for any
 * non-empty row, so folders, rows without an item and states StateSystem does not know all show an
 * empty label.
 */
package app.folders.menu;

import app.core.state.StateSystem;
import app.state.StateNode;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class GlobalStatesTabValueCell
extends TableCell<StateNode, String> {
    final GlobalStatesTab owner;

    GlobalStatesTabValueCell(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
        // Ctrl+drag toggles the selection of every row passed over
        this.setOnDragDetected(e -> {
            if (e.isControlDown()) {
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
        this.setText(null);
        this.setGraphic(null);
        if (!empty && this.getTableRow() != null) {
            StateNode rowItem = (StateNode)this.getTableRow().getItem();
            HBox container = new HBox();
            String value = "";
            // getState returns null for an unknown state id, so the lookup is checked before the
            // value is read.
            if (rowItem != null && !rowItem.isFolder() && StateSystem.getInstance().getState(rowItem.getStateDef().getStateId()) != null) {
                // The state's value is cast to String, so a non-string value throws
                // ClassCastException here.
                value = (String)StateSystem.getInstance().getState(rowItem.getStateDef().getStateId()).getValue();
            }
            HBox labelBox = new HBox();
            StageControls.setPaneHeight(labelBox, 32);
            label = new Label(value);
            StageControls.setControlHeight(label, 32);
            label.setStyle("-fx-padding: 0 0 0 0;" + "-fx-font-size: 14px;" + "-fx-font-family: 'Poppins';" + "-fx-text-fill: #c0c0c0;");
            label.setWrapText(true);
            labelBox.getChildren().add(label);
            label.setAlignment(Pos.CENTER_LEFT);
            container.getChildren().add(labelBox);
            container.setPadding(new Insets(7.0, 0.0, 0.0, 0.0));
            this.setGraphic(container);
        }
    }
}
