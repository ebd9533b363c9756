/*
 * Edits one page of buttons: the pane holds the page selector toolbar, loads the chosen page
 * through PageManager, and hands it to the options panel, the selector and the shared button grid.
 * Page changes come from selector actions, context-menu handlers and event-bus messages, and they
 * all go through showPage, which loads the page and then refreshes the view. Duplicating and
 * deleting do their file work on a new thread, then return to the JavaFX thread to show the
 * resulting page and end the progress message. The loadingPage and refreshing flags stop
 * upgrade-settings events from saving the page while it is being shown or redrawn. The pane joins
 * the event bus on construction, and dispose takes it off again.
 */
package app.options;

import app.core.animation.TimelineManager;
import app.core.controls.AppPaths;
import app.core.connection.ClientConnection;
import app.core.connection.ConnectionDefaultPage;
import app.core.connection.ConnectionManager;
import app.core.device.model.IntPair;
import app.core.dialogs.ConfirmWindow;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.model3.ProgressDoneMessage;
import app.core.model3.ProgressMessage;
import app.core.model4.ButtonConfig;
import app.core.model4.Coordinate;
import app.core.model4.NamedPoint;
import app.core.model4.Page;
import app.core.pages.PageManager;
import app.core.pages.PageSelectorControl;
import app.core.premade.model.PremadeEntry;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.ui.event.MessageEvent;
import app.options.pages.ConnectionToggleHandler;
import app.options.pages.DefaultPageToggleHandler;
import app.options.pages.DuplicatePageHandler;
import app.options.pages.ImportPageHandler;
import app.options.pages.OpenDeleteFolderHandler;
import app.options.pages.OpenMoveDialogHandler;
import app.options.pages.OpenPageDialogHandler;
import app.options.pages.PageSelectorActions;
import app.options.pages.PageSettingsChangeListener;
import app.options.pages.RenameHandler;
import app.pageexport.ui.PageImportStage;
import app.upgrades.GraphicsUpgradeModel;
import app.upgrades.util.IntHolder;
import app.util.EventBusHolder;
import app.util.ImageCache;
import app.util.ThreadUtils;

import com.google.common.eventbus.Subscribe;
import com.google.common.io.Files;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import net.coobird.thumbnailator.Thumbnails;

public class PageEditorPanel extends StackPane {
	public MainStage window;
	public OptionsPanel pageListener;
	/**
	 * Optional; when set, it is told onShow at the end of every refreshView.
	 */
	private PlugAndPlayPanel overlay;
	public ButtonGridPane canvas;
	private HBox toolbar;
	public PageSelectorControl pageSelector;
	/**
	 * True only while showPage runs; isLoadingPage and the upgrade-settings handler read it.
	 */
	private AtomicBoolean loadingPage = new AtomicBoolean(false);
	private AtomicBoolean busy = new AtomicBoolean(false);
	/**
	 * True only while refreshView runs past its null check; the upgrade-settings handler skips
	 * saving while it is set.
	 */
	private AtomicBoolean refreshing = new AtomicBoolean(false);
	/**
	 * Set from outside; its saveState result becomes the page's linked data when upgrade settings
	 * arrive for the page.
	 */
	private GraphicsUpgradeModel currentUpgrade;
	/**
	 * Keeps the previously loaded page when a requested path is not found, so callers may still
	 * see the old page after a failed load.
	 */
	public Page currentPage;

	public PageEditorPanel(MainStage window, ButtonGridPane canvasPane) {
		this.window = window;
		this.canvas = canvasPane;

		// Registration comes before anything else so the @Subscribe handlers below receive
		// messages; dispose must be called to undo it.
		EventBusHolder.getBus().register(this);

		buildLayout();

		// Deferred to a later pulse of the JavaFX thread, so the caller has finished building and
		// adding this pane before the first page is chosen.
		Platform.runLater(new Runnable(){
			@Override
			public void run() {
				openDefaultPage();
			}
		});
	}

	public void dispose() {
		EventBusHolder.getBus().unregister(this);
	}

	public final void openDefaultPage() {
		String defaultPage = Pref.getInstance().getDefaultPage();
		
		// Order of choice: the path last opened (statusText, set by openPage) wins, then the
		// preferred default page if the selector knows it, and otherwise the main page file.
		if(!window.statusText.trim().isEmpty()) {
			window.applyTabFilter(window.statusText);
		} else if(pageSelector.hasPage(defaultPage))
		{
			window.applyTabFilter(defaultPage);
		}else {
			window.applyTabFilter(AppPaths.mainFileName);
		}
	}


	private void buildLayout() {
		// At construction the pane has not been laid out yet, so getWidth is 0, getReservedWidth
		// adds nothing, and the preferred width comes out as 950.
		int pageWidth=Math.max(950, (int)(getWidth() -getReservedWidth()));
		
		setPrefWidth(pageWidth);
		VBox v=new VBox();
		toolbar=new HBox();
		
		pageSelector = new PageSelectorControl(new PageSelectorActions(this), 42, new PageSettingsChangeListener(this), this);
		
		toolbar.getChildren().add(pageSelector);
		
		v.getChildren().add(toolbar);

		HBox.setMargin(pageSelector, new Insets(26, 0, 0, 30));

		// Compact windows push the toolbar down 30 pixels; refreshView applies the same margin
		// again and also removes it for non-compact windows.
		if(window.isCompact()) {
			VBox.setMargin(toolbar, new Insets(30, 0, 0, 0));
		}

		getChildren().add(v);
		
		setAlignment(Pos.TOP_LEFT);
		
	}

	public void showPage(String pagePath) {
		// The flag covers the whole load and refresh, so upgrade-settings events raised in between
		// update the device but do not save the page.
		loadingPage.set(true);
		// Running animations are stopped before the new page is loaded.
		TimelineManager.getInstance().stopAll();
		pageSelector.setCurrentPath(pagePath);
		openPage(pagePath);
		refreshView(false);
		loadingPage.set(false);
	}

	private double getReservedWidth() {
		return 0;
	}

	private void openPage(String pagePath) {
		// A missing page is only logged; the steps below still run with whatever currentPage
		// already held.
		Page page = PageManager.getInstance().getPage(pagePath);
		if (page == null) {
			Logger.getInstance().logError("Pages", "Tried loading a non-existing page: " + pagePath);
		}else {
			currentPage = page;
		}

		if(pageListener != null) {
			pageListener.setPage(currentPage);
		}

		if(pageSelector!=null) {
			pageSelector.setPageModel(currentPage);
		}
		// Recording the path here lets openDefaultPage reopen the last shown page.
		window.statusText=pagePath;
		
		// Runs for every open, including failed ones.
		PageManager.getInstance().autoSwitchEditing();
	}

	public final ContextMenu buildContextMenu() {
		ContextMenu contextMenu = new ContextMenu();

		Menu submenu = new Menu(Messages.getMessage("DefaultPage.main_menu_title"));
		contextMenu.getItems().add(submenu);
		
		CheckMenuItem setAsDefault = new CheckMenuItem();
		setAsDefault.setText(Messages.getMessage("MainFrame.MenuItem_set_as_default_page"));
		setAsDefault.setOnAction(new DefaultPageToggleHandler(this, setAsDefault));
		
		// Needs a loaded currentPage; the default page is compared to its path ignoring case.
		setAsDefault.setSelected(Pref.getInstance().getDefaultPage().equalsIgnoreCase(currentPage.getPath()));
		submenu.getItems().add(setAsDefault);

		ArrayList<ConnectionDefaultPage> connectionPages = ConnectionManager.getInstance().getSavedConnections();

		if(connectionPages.size() > 0) {
			submenu.getItems().add(new SeparatorMenuItem());

			for(ConnectionDefaultPage pageSettings : connectionPages) {
				System.err.println("Type? "+ pageSettings.getConnectionType());
				
				// Saved connections without a usable name get no menu entry.
				if(pageSettings.getName() != null && !pageSettings.getName().isBlank()) {
				CheckMenuItem connectionDefaultPage = new CheckMenuItem();
				connectionDefaultPage.setText(pageSettings.describe());
				connectionDefaultPage.setOnAction(new ConnectionToggleHandler(this, connectionDefaultPage, pageSettings));
				// An entry is ticked when the page that lookupConnectionName returns for this
				// connection is the current page, ignoring case.
				connectionDefaultPage.setSelected(ConnectionManager.getInstance().lookupConnectionName(pageSettings.getName()).equalsIgnoreCase(currentPage.getPath()));
				submenu.getItems().add(connectionDefaultPage);
				
				}
			}
		}

		contextMenu.getItems().add(new SeparatorMenuItem());

		MenuItem moveItem = new MenuItem();
		moveItem.setText(Messages.getMessage("MainFrame.MenuItem_move_page"));
		moveItem.setOnAction(new OpenMoveDialogHandler(this));

		contextMenu.getItems().add(moveItem);

		MenuItem duplicateItem = new MenuItem();
		duplicateItem.setText(Messages.getMessage("MainFrame.MenuItem_duplicate_page"));
		duplicateItem.setOnAction(new DuplicatePageHandler(this));

		contextMenu.getItems().add(duplicateItem);
		
		
		MenuItem rennameItem = new MenuItem();
		rennameItem.setText(Messages.getMessage("MainFrame.MenuItem_rename_page"));
		rennameItem.setOnAction(new RenameHandler(this));

		contextMenu.getItems().add(rennameItem);

		contextMenu.getItems().add(new SeparatorMenuItem());


		MenuItem deleteItem = new MenuItem();
		deleteItem.setText(Messages.getMessage("MainFrame.MenuItem_delete_folder"));
		deleteItem.setOnAction(new OpenDeleteFolderHandler(this));

		contextMenu.getItems().add(deleteItem);

		contextMenu.getItems().add(new SeparatorMenuItem());

		MenuItem exportItem = new MenuItem();
		exportItem.setText(Messages.getMessage("MainFrame.MenuItem_export_page") + "...");
		exportItem.setOnAction(new OpenPageDialogHandler(this));

		contextMenu.getItems().add(exportItem);

		MenuItem importItem = new MenuItem();
		importItem.setText(Messages.getMessage("MainFrame.MenuItem_import_page") + "...");
		importItem.setOnAction(new ImportPageHandler(this));

		contextMenu.getItems().add(importItem);

		contextMenu.getItems().add(new SeparatorMenuItem());

		return contextMenu;
	}

	public void duplicatePage() {
		String currentPath = pageSelector.getCurrentPath();
		// Takes the last path segment, drops the separator, and turns "(main)" into "MainPage" and
		// strips ".tml"; for example "a/Work.tml" gives "Work", which seeds the suggested name
		// "Copy of Work".
		String pageName=currentPath.substring(currentPath.lastIndexOf(File.separator)).replace(File.separator, "")
				.replace("(main)", "MainPage").replace(".tml", "");
		
		TextInputDialog dialog = new TextInputDialog("Copy of " + pageName);
		dialog.initStyle(StageStyle.UNDECORATED);

		dialog.setContentText(Messages.getMessage("MainFrame.Message_state_new_name_of_page"));
		dialog.setHeaderText(Messages.getMessage("MainFrame.Message_Input_specify_name_for_page"));

		dialog.getDialogPane().getStylesheets().add("dialogs.css");
		dialog.getDialogPane().setPrefWidth(500);
		dialog.getDialogPane().setMinWidth(500);
		dialog.getDialogPane().setMaxWidth(500);

		// Block characters that are not allowed in file names
		dialog.getEditor().addEventFilter(KeyEvent.KEY_TYPED, event -> {
			// Each typed key whose first character is one of the characters reserved in file names
			// is swallowed before it reaches the text field.
			if ("<>:\"/\\|?*".contains(String.valueOf(event.getCharacter().charAt(0)))) {
				event.consume();
			}
		});
		
		Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
		stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));

		// Centres a 500 by 200 area on the main window.
		Point p = ThreadUtils.centerPoint(MainStage.instance, 500, 200);
		stage.setX(p.x);
		stage.setY(p.y);

		Optional<String> result = dialog.showAndWait();
		result.ifPresent(newName -> {
			// A blank name or one containing "(main)" ends with an error message, and no progress
			// message is posted.
			if(newName.trim().isEmpty()) {
				NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_you_need_to_specify_name_for_duplicate"));
			}else if(newName.contains("(main)"))
			{
				NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_duplicate_page_name_cannot_contain_main"));
			} else {
				EventBusHolder.getBus().post(new ProgressMessage("Duplicating Page..."));
				// File work runs off the JavaFX thread; every branch posts ProgressDoneMessage
				// from Platform.runLater to end the progress started above.
				new Thread(()->{
					// The new path replaces the page name inside the file name part of the path;
					// for example "a/Work.tml" with "Home" becomes "a/Home.tml". The folder part
					// stays as it is.
					int lastSeparator = currentPath.lastIndexOf(File.separator);
					String newPath = currentPath.substring(0, lastSeparator + 1) + currentPath.substring(lastSeparator + 1).replace(pageName, newName);
					File newFile = new File(AppPaths.getPagesFolder() + newPath);

					File oldFile = new File(AppPaths.getPagesFolder() + currentPath);

					// For the main page the marker itself is replaced, so "(main).tml" with "Home"
					// becomes "Home.tml".
					if(currentPath.contains("(main)")) {
						newPath = currentPath.replace("(main)", newName);
						newFile = new File(AppPaths.getPagesFolder() + newPath);
					}

					// An existing file at the new path is never overwritten; the user gets an
					// error instead.
					if(!newFile.exists()) {
						Page page = new Page();
						// Only a load result of 1 leads to the copy being retitled, given its new
						// path and saved; for other results nothing is written, yet the list is
						// still reloaded and the new path shown.
						if(page.loadFromFile(oldFile.getPath()) ==1) {
							page.setTitle(newName);
							page.setPath(newPath);
							page.refreshAllButtons();
							page.save();
						}
						
						// Reloading before showPage lets PageManager find the new page.
						PageManager.getInstance().reload();
						String pathFinal=newPath;
						Platform.runLater(()->{
							showPage(pathFinal);
							EventBusHolder.getBus().post(new ProgressDoneMessage());
						});
					}else {
						Platform.runLater(()->{
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("MainFrame.Message_could_not_duplicate_page_new_name_exists"));
							EventBusHolder.getBus().post(new ProgressDoneMessage());
						});
					}
				}).start();
			}
		});
	}

	public void refreshView(boolean fullRefresh) {
		// Nothing is redrawn until a page has been loaded.
		if(currentPage == null) {
			return;
		}
		refreshing.set(true);
		
		if(window.isCompact()) {
			VBox.setMargin(toolbar, new Insets(30, 0, 0, 0));
		}else {
			VBox.setMargin(toolbar, new Insets(0, 0, 0, 0));
		}

		currentPage.getPageOrder();
		
		// The grid is drawn at the selector's current aspect ratio.
		canvas.setPage(pageSelector.getAspectRatio(), currentPage); 

		if(pageListener != null) {
			pageListener.loadSettings(fullRefresh);
		}

		if(overlay != null) {
			overlay.onShow();
		}
		refreshing.set(false);
	}

	public void deletePage(String filePath) {
		ConfirmWindow dialog = new ConfirmWindow(MainStage.instance, 
				Messages.getMessage("General_msg_question_title"), 
				Messages.getMessage("MainFrame.Message_sure_to_delete_this_page"), ()->{
					// The path is relative to the pages folder, as elsewhere in this class.
					File file = new File(AppPaths.getPagesFolder() + filePath);
					if(file.exists()) {
						EventBusHolder.getBus().post(new ProgressMessage("Deleting Page..."));
						// The deletion runs on a new thread; showing the next page and notifying
						// devices happen back on the JavaFX thread.
						new Thread(()->{
							currentPage.deletePage();
							forgetPage(filePath);
							file.delete();
							
							PageManager.getInstance().reload();
							
							// After deletion the preferred default page is opened, or the main
							// page when none is set.
							String pageToOpen = Pref.getInstance().getDefaultPage();
							if(pageToOpen == null || pageToOpen.trim().isEmpty()) {
								pageToOpen = AppPaths.mainFileName;
							}
							String pagePopen=pageToOpen;
							Platform.runLater(()->{
								showPage(pagePopen);
								// Devices are told the state for the deleted path after the next
								// page is shown.
								ConnectionManager.getInstance().sendStateToDevice(filePath);
								EventBusHolder.getBus().post(new ProgressDoneMessage());
							});
							
							
						}).start();
					}else {
						// When the file is already gone, the list is only reloaded so it stops
						// showing the page.
						PageManager.getInstance().reload();
					}
				}, ()->{}
				);
		dialog.showAndWait();
	}


	private void forgetPage(String filePath) {
		// PageManager reloads only when clearPageReferences reports that it removed references to
		// the path.
		if(PageManager.getInstance().clearPageReferences(filePath)) {
			PageManager.getInstance().reload();
		}
		// Each connection is sent the deleted path with an empty value.
		ConnectionManager.getInstance().sendToAll(filePath, "");
	}

	public final void importPageFile() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getMessage("MainFrame.open_file_touch_portal_pack_files"));
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(Messages.getMessage("MainFrame.open_file_touch_portal_pack_files"), "*.tpz", "*.tpz2"));

		String lastUsedPath = Pref.getInstance().getLastUsedPageLocation();
		// The chooser starts in the last used folder only when one was stored and it still exists.
		if(!lastUsedPath.isEmpty()) {
			File defaultLocation = new File(lastUsedPath);
			if(defaultLocation.exists()) {
				fileChooser.setInitialDirectory(defaultLocation);
			}
		}

		File selectedFile = fileChooser.showOpenDialog(window);

		if (selectedFile != null) {
			// Stores the folder of the chosen pack, not the file, for the next import.
			Pref.getInstance().setLastUsedPageLocation(selectedFile.getParent());
			double topX=MainStage.instance.getX();
			double topY=MainStage.instance.getY();
			PageImportStage dialog = new PageImportStage(selectedFile, null);
			// The import window is placed at a fixed offset from the main window's top-left corner
			// and owned by it.
			dialog.setX(topX + 330);
			dialog.setY(topY + 138);
			dialog.initOwner(MainStage.instance);
			dialog.show();
		}
	}

	

	public void navigateTo(String pagePath) {
		// The selector takes the path even when it is null; only a non-null path is loaded and
		// shown.
		pageSelector.setCurrentPath(pagePath);
		if(pagePath != null) {
			showPage(pagePath);
		}
	}

	public void setPageListener(OptionsPanel pageListener) {
		this.pageListener=pageListener;
	}

	public void setOverlay(PlugAndPlayPanel overlay) {
			this.overlay = overlay;
	}

	public boolean isLoadingPage() {
		return loadingPage.get();
	}
	
	@Subscribe
	public void onNewPageRequested(MessageEvent event) {
		navigateTo(event.getMessage());
	}
	
	@Subscribe
	public void onSaveGraphicsUpgradeSettingsMessage(IntHolder holder){
		if(currentPage == null) {
			System.err.println("Check: currentPage is null");
		}
		if(currentUpgrade == null) {
			System.err.println("Check: currentUpgrade is null");
		}
		
		if(currentUpgrade != null && currentUpgrade.getSelectedOption() == null) {
			System.err.println("Check: currentOption is null");
		}

		// 2 marks settings meant for the page
		if(holder.getValue() != 2) {
			System.err.println("Check: Not fore page");
		}

		// Any missing piece or a value other than 2 ends the handler early; without an upgrade the
		// page is still pushed to devices and the grid redrawn, but nothing is stored.
		if(currentPage == null || currentUpgrade == null || 
				currentUpgrade.getSelectedOption() == null ||
				(holder.getValue() != 2)) {

			if(currentUpgrade == null) {
				sendCurrentPageToDevice();
				canvas.refresh();
			}

			return;
		}
		// The upgrade's state is stored on the page before it is sent, so devices receive the new
		// linked data.
		currentPage.setLinkedPageData(currentUpgrade.saveState());
		sendCurrentPageToDevice();
		canvas.refresh();
		// The save is skipped while showPage or refreshView is running.
		if(!loadingPage.get() && !refreshing.get()) {
			currentPage.save();
		}
	}

	private void sendCurrentPageToDevice() {

		ConnectionManager.getInstance().sendPageToDevice(currentPage.getPath());
	}

	public void addButtonAt(int line, int slot, ButtonConfig button) {
		String currentPageFull = currentPage.getPath();
		
		// Checked before the button changes: post-change picture events are broadcast only when
		// the active device's page name matches this page, ignoring case.
		String activePage = ConnectionManager.getInstance().getActiveDeviceName();
		boolean activeEditedPage=false;
		if(activePage != null) {
			activeEditedPage = activePage.equalsIgnoreCase(currentPageFull);
		}
		

		// Let every client showing this page know about the replaced button
		for(ClientConnection client : ConnectionManager.getInstance().getConnections()) {
			if(client.getCurrentPage().equalsIgnoreCase(currentPageFull))
			{
				// Runs before setButton, so getButton still returns the button being replaced and
				// each client can be sent the difference.
				button.sendUpdates(line, slot, currentPage.getButton(line, slot), currentPage, client);
			}
		}
	
		// Stored, saved to disk and redrawn with a full refresh, in that order.
		currentPage.setButton(line, slot, button);
		currentPage.save();
		refreshView(true);
		if(activeEditedPage) {
			if(button.hasPictureAction()) {
				currentPage.broadcastButtonEvents();
			}
		}
	}

	public void resetPage() {
		currentPage.disableAllButtons();
		refreshView(false);
	}

	public void deleteSelectedButtons() {
		if(Dialogs.confirm(Messages.getMessage("MultiSelect.are_you_sure_to_delete_all_selected_buttons"))) {
			// Works on a copy of the selection, so resetting cells in the grid does not change the
			// list being looped over.
			for(NamedPoint selection : currentPage.copySelectedButtons()) {
				Coordinate position = selection.getPosition();
				System.err.println("Deleting " + position.toString());
				canvas.resetButton(selection.getPosition());
			}
			currentPage.save();
			// resetPage clears the page's button state and redraws; the calls that follow clear it
			// again, redraw the grid and send the result to devices.
			resetPage();
			currentPage.disableAllButtons();
			canvas.refresh();
			currentPage.broadcastButtonEvents();
		}
	}

	public void setCurrentUpgrade(GraphicsUpgradeModel upgrade) {
		this.currentUpgrade = upgrade;
	}

	@Subscribe
	public void onAddButtonTemplateAtLocationRequestMsg(PremadeEntry entry) {
		canvas.applyJson(entry.getJson(), entry.getInfo());
		refreshView(false);
	}

	@Subscribe
	public void onMainConnectedDeviceResolutionUpdateMsg(IntPair resolution) {
		// Both the selector's aspect ratio and the grid zoom take the device resolution as first
		// and second values of the pair.
		if(pageSelector != null) {
			pageSelector.updateAspectRatio(resolution.getFirst(), resolution.getSecond());
		}
		if(pageSelector != null) {
			canvas.adjustZoom(resolution.getFirst(), resolution.getSecond());
		}
	}

	public void setBackgroundImage(String imagePath) {
		String iconsFolder = AppPaths.getIconsFolder();

		String attributedPath = imagePath;


		// Images already inside the icons folder leave the page unchanged.
		if(!attributedPath.contains(AppPaths.getIconsFolder())) {
			String ext = ".png";
			// The extension is ".jpg" when the path contains ".jpg" in any case, and ".png"
			// otherwise.
			if(attributedPath.toLowerCase().contains(".jpg")) {
				ext = ".jpg";
			}

			// The current time in milliseconds gives each background its own file name, such as
			// "BG_" followed by that number and ".png".
			String newFileName = "BG_" + new Date().getTime() + ext;
			String output = AppPaths.getIconsFolder() + File.separator + newFileName;
			try {
				File originalFile = new File(attributedPath);
				Image imageOfOrignal = new Image(originalFile.toURI().toString());

				// Large images are scaled down, smaller ones are copied as they are
				if(imageOfOrignal.getHeight() > 2000 || imageOfOrignal.getWidth() > 2000) {
					// Scales to fit a 2000 by 2000 box, keeping the aspect ratio; a 4000 by 1000
					// image becomes 2000 by 500.
					Thumbnails.of(attributedPath).size(2000, 2000).toFile(output);
				}else {
					Files.copy(new File(attributedPath), new File(output));
				}
			} catch (IOException e) {
				// On a copy or scaling failure the page keeps its old background and nothing is
				// saved.
				e.printStackTrace();
				return;
			}

			// The old background is deleted only when its path lies inside the icons folder and is
			// more than three characters longer than that folder path.
			if(currentPage.getBackgroundImagePath().contains(iconsFolder) && currentPage.getBackgroundImagePath().length()>iconsFolder.length()+3) {
				File oldBg = new File(currentPage.getBackgroundImagePath());
				if(oldBg.exists()) {
					oldBg.delete();
				}
			}
			// The page stores only the new file name, not the full path.
			currentPage.setBackgroundImage(newFileName);
			currentPage.save();
		}

	}

}
