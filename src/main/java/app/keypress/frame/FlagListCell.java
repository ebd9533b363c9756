/*
 * List cell that shows a keyboard layout as a 32 by 32 flag image next to the layout's name, on a
 * fixed dark background. The image is loaded through the shared image cache.
 */
package app.keypress.frame;

import app.core.model4.KeyboardLayout;
import app.util.ImageCache;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class FlagListCell extends ListCell<KeyboardLayout> {
    final FlagCellFactory cellFactory;

    FlagListCell(FlagCellFactory cellFactory) {
        super();
        this.cellFactory = cellFactory;
    }

    /**
     * The ListCell update must run first. Empty cells drop their graphic and their text.
     */
    protected void updateFlagCell(KeyboardLayout item, boolean empty) {
        super.updateItem(item, empty);
        setStyle("-fx-background-color: #3e3e3e;");
        if (item==null || empty){
            setGraphic(null);
            setText(null);
        }else{
            // The image path is "flags/" plus the layout's flag file, so the German entry asks for
            // "flags/DE.png".
            setGraphic(new ImageView(ImageCache.getInstance().getSizedImage("flags/" + item.getFlagFile(), 32,32)));
            setText(item.getName());
        }
    }

    @Override
    protected void updateItem(KeyboardLayout item, boolean empty) {
        updateFlagCell(item, empty);
    }
}
