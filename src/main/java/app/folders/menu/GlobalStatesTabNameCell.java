/*
 * Table cell for the name column. A folder row shows a grey folder icon with the node's name. A
 * value row shows a rounded 32-pixel square filled with its StateDef's color, next to its pretty
 * name. Like the other cells it ignores the String item and reads the row's StateNode, and
 * Ctrl-drag toggles row selection.
 */
package app.folders.menu;

import app.state.StateNode;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;

class GlobalStatesTabNameCell
extends TableCell<StateNode, String> {
    final GlobalStatesTab owner;

    GlobalStatesTabNameCell(GlobalStatesTab globalStatesTab) {
        this.owner = globalStatesTab;
        // Ctrl+drag toggles the selection of every row passed over
        this.setOnDragDetected(e -> {
            if (e.isControlDown()) {
                // A full drag gesture lets neighbouring cells receive the drag-entered events that
                // toggle selection.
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
        // Clearing text and graphic makes sure a reused cell shows nothing for an empty row.
        this.setText(null);
        this.setGraphic(null);
        if (!empty && this.getTableRow() != null) {
            StackPane iconNode;
            StateNode rowItem = (StateNode)this.getTableRow().getItem();
            if (rowItem != null) {
                String labelText = "";
                HBox container = new HBox();
                if (rowItem.isFolder()) {
                    iconNode = new StackPane();
                    StageControls.setPaneSize(iconNode, 32.0, 32.0);
                    iconNode.getChildren().add(new ImageView(ImageCache.getInstance().getImage("grey_folder_32.png")));
                    container.getChildren().add(iconNode);
                    labelText = rowItem.getName();
                } else {
                    iconNode = new StackPane();
                    StageControls.setPaneSize(iconNode, 32.0, 32.0);
                    // The color string goes straight into the CSS background, so it must be a
                    // value JavaFX CSS accepts.
                    iconNode.setStyle("-fx-background-color: " + rowItem.getStateDef().getColor() + ";" + "-fx-background-radius: 5 5 5 5;");
                    container.getChildren().add(iconNode);
                    labelText = rowItem.getStateDef().getPrettyName();
                }
                HBox labelBox = new HBox();
                StageControls.setPaneHeight(labelBox, 32);
                label = new Label(labelText);
                StageControls.setControlHeight(label, 32);
                // The 20-pixel side padding separates the label from the 32-pixel icon before it.
                label.setStyle("-fx-padding: 0 20 0 20;" + "-fx-font-size: 14px;" + "-fx-font-family: 'Poppins';" + "-fx-text-fill: #ffffff;");
                label.setWrapText(true);
                labelBox.getChildren().add(label);
                label.setAlignment(Pos.CENTER_LEFT);
                container.getChildren().add(labelBox);
                container.setPadding(new Insets(7.0, 0.0, 0.0, 0.0));
                this.setGraphic(container);
            }
        }
    }
}
