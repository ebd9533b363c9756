/*
 * Draws rows of the archive-folder tree in the move dialog: nothing when empty, "Root" for the
 * value-less root item, and the node's name with a 20 by 20 folder icon for folders.
 */
package app.customstate.ui;

import app.state.StateNode;
import app.util.ImageCache;

import javafx.scene.control.TreeCell;
import javafx.scene.image.ImageView;

class StateNodeCell extends TreeCell<StateNode> {

    final MoveFolderDialog dialog;

    StateNodeCell(MoveFolderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void updateItem(StateNode item, boolean empty) {
        // Called before anything else so the base cell records the new item and empty flag.
        super.updateItem(item, empty);
        if (empty) {
            setText("");
            setGraphic(null);
        } else {
            setGraphic(null);
            // Only the dialog's root item has a null value while still being a non-empty row.
            if (item == null) {
                setText("Root");
            } else {
                // The graphic is cleared above, so only folders get an icon on a reused cell.
                if (item.isFolder()) {
                    ImageView iconView = new ImageView(ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20));
                    setGraphic(iconView);
                }
                setText(item.getName());
            }
        }
    }
}
