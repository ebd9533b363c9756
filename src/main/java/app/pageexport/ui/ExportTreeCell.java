package app.pageexport.ui;

import app.core.pages.PageRule;
import app.util.ImageCache;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

/**
 * Custom cell for the export tree showing selected pages.
 * Renders folders and pages with appropriate icons and selection highlighting.
 */
class ExportTreeCell extends TreeCell<PageRule> {
    final PageExportDialog dialog;

    ExportTreeCell(PageExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void updateItem(PageRule item, boolean empty) {
        super.updateItem(item, empty);

        // Cells are reused, so an empty cell must drop style, text and icon left from a previous
        // item.
        if (empty) {
            // Empty cell
            setStyle("");
            setText("");
            setGraphic(null);
        } else {
            // Normal cell rendering
            // Bind visual selection to tree's current selection
            TreeItem<PageRule> treeSelectedItem = dialog.exportTree.getSelectionModel().getSelectedItem();

            // Highlight if this cell's item is the currently selected tree item
            if (treeSelectedItem != null && treeSelectedItem.getValue() == item) {
                setStyle("-fx-background-color: #4a4a4a;");
            } else {
                setStyle("");

            }

            // Set icon based on node type
            if (item.isActive()) {
                ImageView icon = new ImageView(
                        ImageCache.getInstance().getSizedImage("ic_folder_closed_light.png", 20, 20));
                setGraphic(icon);
            } else if (item.isSelectable()) {
                ImageView icon = new ImageView(
                        ImageCache.getInstance().getSizedImage("ic_page_light.png", 20, 20));
                setGraphic(icon);
            }

            setText(item.getName());
        }
    }
}
