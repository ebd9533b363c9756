/*
 * Turns single clicks on a row's text into panel actions. If the selected row has neither icon
 * flag, a secondary click opens the favorites menu and any other button passes the action to the
 * listener; otherwise the click toggles the row's expansion. The selection is then cleared.
 * Expansion is saved after every single click that passes the time check.
 */
package app.core.actions;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * Handles clicks on items in the tree.
 */
class TreeClickHandler implements EventHandler<MouseEvent> {

	final ActionPanel panel;

	TreeClickHandler(ActionPanel p) {
		this.panel = p;
	}

	public void onMouseClicked(MouseEvent event) {
		// Double and later clicks are ignored, so only the first click of a series acts.
		if (event.getClickCount() != 1) {
			return;
		}

		// Check to see if enough time has passed to click the item
		if ((System.currentTimeMillis() - panel.lastToggleTime) < 400L) {
			return;
		}

		Node intersectedNode = event.getPickResult().getIntersectedNode();

		// Accept clicks on the text only, not on the whitespace
		if (intersectedNode instanceof Text
				|| (intersectedNode instanceof TreeCell && (((TreeCell) intersectedNode).getText() != null))) {

			// The row comes from the selection model rather than from the clicked node.
			TreeItem selectedItem = (TreeItem) panel.categoryTree.getSelectionModel().getSelectedItem();
			if (null != selectedItem) {
				if (!((Action) selectedItem.getValue()).isIconOnly()
						&& !((Action) selectedItem.getValue()).isIconVisible()) {
					if (event.getButton() == MouseButton.SECONDARY) {
						panel.showItemMenu((Action) selectedItem.getValue());
					} else {
						if (panel.listener != null)
							panel.listener.onItemChosen((Action) selectedItem.getValue());
					}
				} else {
					if (((Action) selectedItem.getValue()).isIconVisible()) {
						selectedItem.setExpanded(!selectedItem.isExpanded());
					} else {
						selectedItem.setExpanded(!selectedItem.isExpanded());
					}

				}
				panel.categoryTree.getSelectionModel().clearSelection();
			}
		}
		panel.saveExpansion();

	}

	@Override
	public void handle(MouseEvent event) {
		onMouseClicked(event);

	}

}
