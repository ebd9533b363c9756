/*
 * Renders each StateNode row of the picker tree: folders get a folder icon and their name, and
 * leaves get a small colored swatch with the state definition's pretty name, falling back to the
 * node's name when there is no definition.
 */
package app.customstate.ui;

import app.state.StateNode;
import app.util.ImageCache;
import app.util.StageControls;

import javafx.geometry.Insets;
import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

class ValueCell extends TreeCell<StateNode> {
    
    final ValuePicker owner;
    
    ValueCell(ValuePicker owner) {
        super();
        this.owner = owner;
    }
    
    public void updateCell(StateNode item, boolean empty) {
        // Cell.updateItem runs first so the cell's item and empty state stay in step; empty cells
        // are then cleared because cells are reused for other rows.
        super.updateItem(item, empty);
        if (empty) {
            setText("");
            setGraphic(null);
        } else if (item.isFolder()) {
            setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20)));
            setText(item.getName());
        } else {
            HBox hBox = new HBox();
            
            HBox iconView = new HBox();
            StageControls.setPaneSize(iconView, 16.0, 12.0);
            
            // Without a state definition the swatch gets no style and stays blank.
            if (item.getStateDef() != null) {
                iconView.setStyle("-fx-background-color: " + item.getStateDef().getColor() + "; -fx-background-radius: 2px;");
            }
            HBox.setMargin(iconView, new Insets(0, 1, 0, 3));
            hBox.getChildren().add(iconView);
            
            setGraphic(hBox);
            if (item.getStateDef() != null) {
                setText(item.getStateDef().getPrettyName());
            } else {
                setText(item.getName());
            }
        }
    }
    
    @Override
    public void updateItem(StateNode item, boolean empty) {
        updateCell(item, empty);
    }
}
