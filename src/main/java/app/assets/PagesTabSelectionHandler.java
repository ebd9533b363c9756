package app.assets;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Loads the pages offered in the assets gallery when the pages tab is selected.
 */
class PagesTabSelectionHandler implements EventHandler<Event> {

	final AssetGalleryTab owner;

	PagesTabSelectionHandler(AssetGalleryTab owner) {
		this.owner = owner;
	}

	@Override
	public void handle(Event event) {
		if (owner.pagesTab.isSelected()) {
			owner.fetchAssets(AssetGalleryTab.ASSETS_LIST_URL + 1, owner.pagesTab, 1);
		}
	}
}
