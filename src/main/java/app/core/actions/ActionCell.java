/*
 * Renders one row of the action tree. Empty rows are cleared. A filled row takes one of three
 * looks from the Action's flags: its own icon and name when isIconOnly, an uppercase white label
 * on a slate background when isIconVisible, and otherwise a small rounded badge followed by the
 * name. The badge reads Connect in mode 6, and otherwise Event or Action according to isEvent.
 * updateItem just forwards to updateCell.
 */
package app.core.actions;

import javafx.scene.control.Label;
import javafx.scene.control.TreeCell;

class ActionCell extends TreeCell<Action> {

	final ActionPanel panel;

	private final int mode;
	
	ActionCell(ActionPanel panel, int mode) {
		super();
		this.panel = panel;
		this.mode = mode;
	}

	public void updateCell(Action item, boolean empty) {
		// The base call must run first so the cell records its item and empty state before it is
		// styled.
		super.updateItem(item, empty);
		if (empty) {
			setStyle("");
			setText("");
			setGraphic(null);
		} else {
			// Cells are reused across rows, so the background set for icon-visible rows is cleared
			// here before any branch runs.
			setStyle("");
			if (item.isIconOnly()) {
				setGraphic(item.getIcon());
				setText(item.getName());
			} else if (item.isIconVisible()) {
				Label label = new Label(item.getName().toUpperCase());
				label.setStyle("-fx-font-family: 'Oswald';-fx-font-size: 16px;-fx-text-fill:white;");
				setStyle("-fx-background-color: #708090;");
				setGraphic(label);
				setText("");
			} else {
				if (mode == 6) {
					Label label = new Label( "Connect");
					label.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #ab312e;"
							+ "-fx-background-radius: 7;"
							+ "-fx-font-size: 10;"
							+ "-fx-pref-width: 50;"
							+ "-fx-margin: 10 10 10 10;"
							+ "-fx-alignment: center;"
							+ "-fx-padding: 0 5 0 5;");
					setGraphic(label);
				} else {
					if (item.isEvent()) {
						Label label = new Label( "Event");
						label.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #7cab2e;"
								+ "-fx-background-radius: 7;"
								+ "-fx-font-size: 10;"
								+ "-fx-pref-width: 40;"
								+ "-fx-margin: 10 10 10 10;"
								+ "-fx-alignment: center;"
								+ "-fx-padding: 0 5 0 5;");
						setGraphic(label);
					} else {
						Label label = new Label("Action");
						label.setStyle("-fx-text-fill: #ffffff;-fx-background-color: #2278d5;" 
								+ "-fx-background-radius: 7;"
								+ "-fx-font-size: 10;"
								+ "-fx-pref-width: 40;"
								+ "-fx-margin: 0 10 0 0;"
								+ "-fx-alignment: center;"
								+ "-fx-padding: 0 5 0 5;");
						setGraphic(label);
					}
				}
				setText(item.getName());
			}
		}

	}

	@Override
	public void updateItem(Action item, boolean empty) {
		updateCell(item, empty);
	}

}
