/*
 * Shows a tabbed asset gallery in which all four tabs share one scroll pane and one content box,
 * so the tab that loaded last decides what the box holds. Tabs are filled lazily. loadPacks builds
 * cards from pack folders on disk. fetchAssets pulls a JSON list on a daemon thread and filters it
 * by asset type and operating system. Both build their nodes first and then swap them into the box
 * through Platform.runLater. onHide disposes the item views, detaches every tab's content and
 * unregisters from the event bus.
 */
package app.assets;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.model4.PluginInfo;
import app.core.theme.ThemeManager;
import app.frames.Messages;
import app.main.UpgradePanel;
import app.util.EventBusHolder;
import app.util.OsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetGalleryTab extends UpgradePanel {

	/**
	 * Asset list of the assets database (beside its index.php and assets-details.php); the
	 * asset type (1 pages, 2 icon packs, 3 plugins) is appended. No file names the list's
	 * own address: this path is assumed.
	 */
	static final String ASSETS_LIST_URL = "https://www.vendor-site.example/assetsdb/assets-list.php?type=";
	
	private ScrollPane scrollPane;
	
	Tab pagesTab;
	Tab pluginTab;
	Tab iconPacksTab;
	Tab installedPacksTab;
	VBox contentBox;

	/**
	 * Tabs start without content, and each gets its own selection handler holding this panel; a
	 * tab shows something only after loadPacks or fetchAssets sets the shared scroll pane as its
	 * content.
	 */
	public AssetGalleryTab() {
		getStyleClass().add("generalTabBackground");
		setStyle(ThemeManager.getInstance().getPaletteDescription());
		TabPane tabPane = new TabPane();
		pagesTab = new Tab(Messages.getMessage("AssetsMarket.tab_title_pages"));
		pagesTab.setClosable(false);
		pagesTab.setOnSelectionChanged(new PagesTabSelectionHandler(this));
		pluginTab = new Tab(Messages.getMessage("Settings.option.plugin"));
		pluginTab.setClosable(false);
		pluginTab.setOnSelectionChanged(new PluginTabSelectionHandler(this));
		iconPacksTab = new Tab(Messages.getMessage("AssetsMarket.tab_title_icon_packs"));
		iconPacksTab.setClosable(false);
		iconPacksTab.setOnSelectionChanged(new IconPacksTabSelectionHandler(this));
		installedPacksTab = new Tab(Messages.getMessage("AssetsMarket.tab_title_installed_icon_packs"));
		installedPacksTab.setClosable(false);
		installedPacksTab.setOnSelectionChanged(new InstalledPacksTabSelectionHandler(this));
		contentBox = new VBox();
		scrollPane = new ScrollPane();
		scrollPane.setFitToWidth(true);
		scrollPane.setContent(contentBox);
		scrollPane.setStyle("-fx-background: #2a2a2a;"
				+ " -fx-background-radius: 15 15 15 15;\t-fx-border-radius: 15 15 15 15;");
		contentBox.setStyle("-fx-background-color: #2a2a2a;"
				+ "-fx-background-radius: 15 15 15 15;\t-fx-border-radius: 15 15 15 15;");
		tabPane.getTabs().add(pagesTab);
		tabPane.getTabs().add(pluginTab);
		tabPane.getTabs().add(iconPacksTab);
		tabPane.getTabs().add(installedPacksTab);
		VBox.setVgrow(tabPane, Priority.ALWAYS);
		tabPane.getStyleClass().add("AssetsTabPane");
		tabPane.setStyle(ThemeManager.getInstance().getPaletteDescription());
		getChildren().add(tabPane);
		VBox.setMargin(tabPane, new Insets(26, 20, 20, 20));
	}
	
	@Override
	public void onShow() {

	}
	
	/**
	 * Reads each subdirectory of the icon packs folder as a pack described by its info.txt, sorts
	 * the packs by PluginInfo's natural order, and wraps each in an IconPackCard whose listener
	 * points back at this panel. The folder scan runs on the calling thread; only the swap of
	 * children is posted to the FX thread.
	 */
	protected void loadPacks(Tab tab) {
		tab.setContent(scrollPane);
		ArrayList<PluginInfo> cfgs = new ArrayList<>();
		File packsRoot = new File(AppPaths.getIconPacksFolder());
		for (File f : packsRoot.listFiles())
			if (f.isDirectory())
				cfgs.add(PluginInfo.load(new File(f.getAbsolutePath() + "/info.txt")));
		Collections.sort(cfgs);
		ArrayList<IconPackCard> cards = new ArrayList<>();
		for (PluginInfo cfg : cfgs)
			cards.add(new IconPackCard(cfg, new AssetGalleryPackListener(this)));
		Platform.runLater(() -> {
			contentBox.getChildren().clear();
			contentBox.getChildren().addAll(cards);
			// Clearing the local list after addAll leaves the box's children in place; it only
			// drops this list's references.
			cards.clear();
		});
	}

	/**
	 * Errors are only logged, and the box keeps whatever it showed before. A response without a
	 * "data" key also returns early, while an empty data array clears the box.
	 */
	final void fetchAssets(String url, Tab tab, int assetType) {
		tab.setContent(scrollPane);
		AssetsFetchThread t = new AssetsFetchThread(url, new AssetsCallback() {
			@Override
			public void onAssetsError(int status) {
				Logger.getInstance().logError("Asset Gallery", "Failed retrieving assets list, error code: " + status);
			}
			@Override
			public void onAssetsLoaded(JSONObject json) {
				Logger.getInstance().logInfo("Asset Gallery", "Successful retrieved assets list");
				if (!json.has("data"))
					return;
				JSONArray array = json.getJSONArray("data");
				if (array == null)
					return;
				ArrayList<AssetItemView> assets = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					AssetData data = AssetData.fromJson(array.getJSONObject(i));
					// The type passed in is set on every entry, so the filters below judge by the
					// caller's type, not by the JSON.
					data.setType(assetType);
					boolean canUseAsset = true;
					// For type 3 the type name must contain the current OS tag: on Windows a type
					// name of "plugin-mac" lacks "win" and is dropped, while one containing both
					// "win" and "mac" passes on both systems.
					if (data.getType() == 3) {
						if (OsUtils.isWindows() && !data.getTypeName().contains("win")) 
							canUseAsset = false;
						if (OsUtils.isMac() && !data.getTypeName().contains("mac")) 
							canUseAsset = false;
						if (OsUtils.isLinux() && !data.getTypeName().contains("lin")) 
							canUseAsset = false;
					}
					// Types 1 and 2 drop entries whose file URL ends in ".zip".
					if ((data.getType() == 2) || (data.getType() == 1)) {
						if (data.getFileUrl().endsWith(".zip")) 
							canUseAsset = false;
					}
					if (canUseAsset)
						assets.add(new AssetItemView(data));
				}
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						contentBox.getChildren().clear();
						for (AssetItemView item : assets)
							contentBox.getChildren().add(item);
						assets.clear();
					}
				});
			}
		});
		// Daemon, so an unfinished fetch does not keep the JVM alive at exit.
		t.setDaemon(true);
		t.start();
	}
	
	/**
	 * AssetItemView children are disposed before the box is cleared, because clearing alone would
	 * not call dispose; other children are only removed.
	 */
	private void clearTab(Tab tab) {
		for (Node n : contentBox.getChildren())
			if (n instanceof AssetItemView)
				((AssetItemView) n).dispose();
		contentBox.getChildren().clear();
		tab.setContent(null);
	}

	@Override
	public void onHide() {
		clearTab(pagesTab);
		clearTab(iconPacksTab);
		clearTab(pluginTab);
		clearTab(installedPacksTab);
		EventBusHolder.getBus().unregister(this);
		// Removes the tab pane; within this class only the constructor adds it.
		getChildren().clear();
		super.onHide();
	}

}
