package app.assets;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Loads the icon packs offered in the assets gallery when the icon packs tab is selected.
 */
class IconPacksTabSelectionHandler implements EventHandler<Event> {

	final AssetGalleryTab owner;

	IconPacksTabSelectionHandler(AssetGalleryTab owner) {
		this.owner = owner;
	}

	@Override
	public void handle(Event event) {
		if (owner.iconPacksTab.isSelected()) {
			owner.fetchAssets(AssetGalleryTab.ASSETS_LIST_URL + 2, owner.iconPacksTab, 2);
		}
	}
}
