package app.assets;

import app.core.model4.PluginInfo;
import app.frames.IconPackSelectorFrame;
import app.main.MainStage;

/**
 * Installed icon pack cards: "show" opens the pack in a display-only icon pack window, a deleted
 * pack reloads the installed packs list.
 */
class AssetGalleryPackListener implements IconPackListener {

	final AssetGalleryTab owner;

	AssetGalleryPackListener(AssetGalleryTab owner) {
		this.owner = owner;
	}

	@Override
	public void onPackSelected(PluginInfo info) {
		new IconPackSelectorFrame(MainStage.instance, false, info).show();
	}

	@Override
	public void onPackDeleted() {
		owner.loadPacks(owner.installedPacksTab);
	}
}
