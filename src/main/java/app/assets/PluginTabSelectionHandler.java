package app.assets;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Loads the plugins offered in the assets gallery when the plugins tab is selected.
 */
class PluginTabSelectionHandler implements EventHandler<Event> {

	final AssetGalleryTab owner;

	PluginTabSelectionHandler(AssetGalleryTab owner) {
		this.owner = owner;
	}

	@Override
	public void handle(Event event) {
		if (owner.pluginTab.isSelected()) {
			owner.fetchAssets(AssetGalleryTab.ASSETS_LIST_URL + 3, owner.pluginTab, 3);
		}
	}
}
