package app.pageexport.ui;

import app.core.pages.PageRule;

import javafx.event.EventHandler;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;

/**
 * Mouse event handler for the export tree.
 * On a single click on text or on a cell with text, remembers the selected
 * page or toggles the expansion of the selected folder.
 */
class ExportTreeClickHandler implements EventHandler<MouseEvent> {
    final PageExportDialog dialog;

    ExportTreeClickHandler(PageExportDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void handle(MouseEvent e) {
        // Only single clicks count; a double click fires count 1 first and then count 2, which is
        // ignored.
        if (e.getClickCount() == 1) {
            // Get the node that was clicked
            javafx.scene.Node node = e.getPickResult().getIntersectedNode();

            // Accept both Text clicks and cell clicks with non-empty text
            boolean shouldProcess = false;
            if (node instanceof javafx.scene.text.Text) {
                // Clicking directly on text - process
                shouldProcess = true;
            } else if (node instanceof TreeCell) {
                // Clicking on cell - only process if it has non-empty text
                TreeCell<?> cell = (TreeCell<?>) node;
                // Clicks on empty rows have blank text and are ignored, so the previous choice
                // stays.
                shouldProcess = cell.getText() != null && !cell.getText().trim().isEmpty();
            }

            if (shouldProcess) {
                // The tree's own selection is read, which the click has already updated.
                TreeItem<PageRule> selectedItem = dialog.exportTree.getSelectionModel().getSelectedItem();
                if (selectedItem != null) {
                    // Active items are folders and only toggle; a page replaces the remembered
                    // export node.
                    if (!selectedItem.getValue().isActive()) {
                        dialog.selectedExportNode = selectedItem.getValue();
                    } else {
                        // Manually toggle the selected folder
                        selectedItem.setExpanded(!selectedItem.isExpanded());
                    }
                }
            }
        }
    }
}
