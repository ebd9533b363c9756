package app.pageexport.ui;

import app.core.pages.PageRule;
import app.util.ImageCache;

import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.image.ImageView;

/**
 * Custom cell for the pages tree.
 * Renders folders and pages with appropriate icons and selection highlighting.
 */
class PageSelectorCell extends TreeCell<PageRule> {
    final PageExportDialog dialog;

    PageSelectorCell(PageExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void updateItem(PageRule item, boolean empty) {
        super.updateItem(item, empty);

        // Reused empty cells must clear style, text and icon left from an earlier item.
        if (empty) {
            // Empty cell
            setStyle("");
            setText("");
            setGraphic(null);
        } else {
            // Normal cell rendering
            // Bind visual selection to tree's current selection
            TreeItem<PageRule> treeSelectedItem = dialog.pagesTree.getSelectionModel().getSelectedItem();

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
