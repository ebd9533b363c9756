/*
 * Renders each action label string as text on the background color given at construction; empty or
 * null cells clear both text and style, so a reused cell keeps nothing stale.
 */
package app.xsplit.action;

import javafx.scene.control.ListCell;

// Action Items combo.
class ActionListCell extends ListCell<String> {
	final StreamingAction outer;
	ActionListCell(StreamingAction source, String color) {
		this.outer = source;
		this.color = color;
	}

	protected void updateActionItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (!empty && null != item) {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		} else {
			setText(null);
			setStyle(null);
		}
	}

	private final String color;

	@Override
	protected void updateItem(String item, boolean empty) {
		this.updateActionItem(item, empty);
	}
}
