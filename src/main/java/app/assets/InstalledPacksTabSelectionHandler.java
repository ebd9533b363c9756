package app.assets;

import javafx.event.Event;
import javafx.event.EventHandler;

/**
 * Lists the icon packs installed in the data folder when the installed packs tab is selected.
 */
class InstalledPacksTabSelectionHandler implements EventHandler<Event> {

	final AssetGalleryTab owner;

	InstalledPacksTabSelectionHandler(AssetGalleryTab owner) {
		this.owner = owner;
	}

	@Override
	public void handle(Event event) {
		if (owner.installedPacksTab.isSelected()) {
			owner.loadPacks(owner.installedPacksTab);
		}
	}
}
