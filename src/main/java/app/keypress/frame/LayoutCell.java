/*
 * Renders a keyboard layout in the combo's list and button cell as a flag image with the layout's
 * label. updateItem delegates to updateCell. updateCell calls super.updateItem first, so the
 * cell's item and empty state are set before anything is drawn.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;
import app.util.ImageCache;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class LayoutCell extends ListCell<KeyboardLayout> {
    final CellFactory owner;

    LayoutCell(CellFactory owner) {
        super();
        this.owner = owner;
    }

    /**
     * Flags load from "flags/" plus the layout's file at 32x32. Empty cells drop the graphic and
     * the text.
     */
    protected void updateCell(KeyboardLayout l, boolean empty) {
        super.updateItem(l, empty);
        // The background is applied on every update, empty cells included, so all rows look alike.
        setStyle("-fx-background-color: #3e3e3e;");
        if (l != null && !empty) {
            ImageView iv = new ImageView(ImageCache.getInstance().getSizedImage("flags/" + l.getFlagFile(), 32, 32));
            this.setGraphic(iv);
            this.setText(l.getLabel());
        } else {
            setGraphic(null);
            setText(null);
        }
    }

    @Override
    protected void updateItem(KeyboardLayout item, boolean empty) {
        updateCell(item, empty);
    }
}
