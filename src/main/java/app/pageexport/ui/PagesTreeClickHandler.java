package app.pageexport.ui;

import app.core.pages.PageRule;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;

/**
 * Mouse event handler for the pages tree.
 * On a single click on text or on a cell with text, remembers the selected
 * page or toggles the expansion of the selected folder.
 */
class PagesTreeClickHandler implements EventHandler<MouseEvent> {
    final PageExportDialog dialog;

    PagesTreeClickHandler(PageExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(MouseEvent e) {
        // Only single clicks are handled; the second click of a double click is ignored.
        if (e.getClickCount() == 1) {
            // Get the node that was clicked
            javafx.scene.Node node = e.getPickResult().getIntersectedNode();

            // Accept both Text clicks and cell clicks with non-empty text
            boolean shouldProcess = false;
            if (node instanceof javafx.scene.text.Text) {
                shouldProcess = true;
            } else if (node instanceof TreeCell) {
                TreeCell<?> cell = (TreeCell<?>) node;
                // Blank cells below the last row are not treated as a choice.
                shouldProcess = cell.getText() != null && !cell.getText().trim().isEmpty();
            }

            if (shouldProcess) {
                TreeItem<PageRule> selectedItem = dialog.pagesTree.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    // Folders toggle expansion instead of being remembered; only pages can be
                    // added with the add button.
                    if (!selectedItem.getValue().isActive()) {
                        dialog.selectedPageNode = selectedItem.getValue();
                    } else {
                        // Manually toggle the selected folder
                        selectedItem.setExpanded(!selectedItem.isExpanded());
                    }
                }
            }
        }
    }
}
