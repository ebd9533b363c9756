/*
 * Mouse handler for the page tree that acts on single clicks only. If the selected page is
 * inactive, it is recorded as the dialog's selected page node; if it is active, its node is
 * expanded or collapsed instead.
 */
package app.pageexport.ui;

import app.core.pages.PageRule;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

class PageTreeClickHandler implements EventHandler<MouseEvent> {

	final PageExportDialog dialog;

	PageTreeClickHandler(PageExportDialog dialog) {
		this.dialog = dialog;
	}

	public void onTreeClick(MouseEvent event) {

		if (event.getClickCount() == 1) {

			Node clickedNode = event.getPickResult().getIntersectedNode();
			// Only a click on a Text node, or on a cell whose text is not blank, counts. Clicks on
			// other nodes, or on empty or blank cells, do nothing.
			if (clickedNode instanceof Text || 
					(clickedNode instanceof TreeCell 
							&& ((TreeCell)clickedNode).getText() != null
							&& !((TreeCell)clickedNode).getText().trim().isEmpty()
					)
			) {
				
				TreeItem<PageRule> selected = dialog.pagesTree.getSelectionModel().getSelectedItem();
				if (selected != null) {
					if (selected.getValue().isActive() == false) {
						dialog.selectedPageNode = selected.getValue();
					} else {
						selected.setExpanded(!selected.isExpanded());
					}
				}
			}
		}
	}

	@Override
	public void handle(MouseEvent event) {
		onTreeClick(event);
		
	}
}
