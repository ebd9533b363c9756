package app.xsplit.action;

import javafx.scene.control.ListCell;

// Action Items combo.
class ActionListCell extends ListCell<String> {
	/**
	 * Renders start/stop labels in the action combo. Empty cells reset so that reused cells show
	 * nothing stale.
	 */
	final StreamingAction outer;
	ActionListCell(StreamingAction source, String alt) {
		this.outer = source;
		this.color = alt;
	}

	protected void updateActionItem(String item, boolean b) {
		super.updateItem(item, b);
		if (!b && null != item) {
			setText(item);
			setStyle("-fx-background-color: " + color + ";");
		} else {
			setText(null);
			setStyle(null);
		}
	}

	private final String color;

	@Override
	protected void updateItem(String item, boolean b) {
		this.updateActionItem(item, b);
	}
}
