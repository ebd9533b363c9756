package app.logging.ui;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ListCell;

/**
 * A row of the plugin logging list: shows the plugin's CheckBox and hooks the popup so a click
 * anywhere on the row toggles it.
 */
public class PluginCell extends ListCell<CheckBox> {

	private final LogSettingsTab tab;

	public PluginCell(LogSettingsTab tab) {
		this.tab = tab;
	}

	@Override
	protected void updateItem(CheckBox item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setGraphic(null);
		} else {
			setGraphic(item);
			tab.attachPopupFilter(this);
		}
	}
}
