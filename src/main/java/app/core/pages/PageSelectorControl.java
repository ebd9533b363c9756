/*
 * Builds a horizontal bar of styled buttons that opens a page browser, hands new-page, delete and
 * folder actions to a callbacks object, and lets the user pick a preview aspect ratio. The ratio
 * is height divided by width, with -1 meaning Max. It starts from the stored preference and
 * changes through the popup menu or updateAspectRatio, and both of those restyle the aspect button
 * through refreshAspectButton. A path set from outside drives the page button label. The
 * expert-mode preview window receives whatever page was last passed to setPageModel, which is null
 * until then.
 */
package app.core.pages;

import app.core.connection.ClientConnection;
import app.core.connection.ConnectionManager;
import app.core.model4.Page;
import app.core.folderdialog.PageSelector2;
import app.core.theme.ThemeManager;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.options.PageEditorPanel;
import app.ui.overlay.OverlayStage;
import app.util.MouseUtils;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.io.File;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.util.Duration;

/**
 * Page selector control - just a page selector and aspect ratio indicator.
 *
 */

public class PageSelectorControl extends HBox {

	/**
	 * Receives the new-page, delete, manage-folders and aspect-ratio events raised by the buttons
	 * and menu items.
	 */
	private PageSelectorCallbacks callbacks;

	private Button pageButton = new Button();
	private Button dropdownButton = new Button("");
	private Button deleteButton = new Button("");
	private Button newFolderButton = new Button("");
	private Button settingsButton = new Button("");
	private Button pageSettingsButton = new Button(Messages.getMessage("PageManager.lbl_page_settings"));
	private Button aspectButton = new Button("");
	/**
	 * Passed unchanged to each preview window opened by openPreviewWindow.
	 */
	private PageSettingsListener pageHost;

	/**
	 * Contains no separator, so updateButtonText shows it as it is until setCurrentPath is called.
	 */
	private String currentPath = "(main)";
	/**
	 * Applied only to the page button; the other buttons take their 42px size from their inline
	 * styles.
	 */
	private final int buttonWidth = 300;
	private final int buttonHeight = 42;
	/**
	 * Built in the constructor and reused by refreshAspectButton, so swapping the icon keeps the
	 * shared border and background.
	 */
	private String baseStyle = "";

	/**
	 * Height divided by width, or -1 for Max; replaced in the constructor by the stored
	 * preference.
	 */
	private double aspectRatio = -1;

	private Page pageModel = null;
	/**
	 * Holds only the most recently opened preview window, which is the one setDialogHeight
	 * resizes.
	 */
	private OverlayStage previewWindow = null;
	private PageEditorPanel editorPanel;

	public PageSelectorControl(PageSelectorCallbacks callbacks, int viewMode, PageSettingsListener host,
			PageEditorPanel editorPanel) {
		
		this.callbacks = callbacks;
		pageHost = host;

		aspectRatio = Pref.getInstance().getPreviewRatio();
		this.editorPanel = editorPanel;

		String commonButtonStyle = "-fx-pref-height: 42px;"
				+ "-fx-min-height: 42px;"
				+ "-fx-max-height: 42px;"
				+ "-fx-pref-width: 42px;"
				+ "-fx-font-size: 16;"
				+ "-fx-padding: 0 0 0 0;"
				+ "-fx-background-radius: 0 0 0 0;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-background-repeat: no-repeat;"
				+ "-fx-background-position: center;"
				+ "-fx-focus-color: transparent;"
				+ "-fx-faint-focus-color: transparent; ";

		// Consuming the request means right-clicking the page name opens no context menu.
		pageButton.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, e -> e.consume());
		pageButton.setStyle("-fx-background-color: #2a2a2a;"
				+ "-fx-text-fill: #ffffff;"
				+ "-fx-font-size: 13;"
				+ "-fx-font-family: 'Poppins';"
				+ "-fx-padding: 0 0 0 16;"
				+ "-fx-background-radius: 10 0 0 10;"
				+ "-fx-border-radius: 10 0 0 10;"
				+ "-fx-border-color: #666666;"
				+ "-fx-border-width: 1px 0px 1px 1px;"
				+ "-fx-border-style: solid hidden solid solid;");
		pageButton.setAlignment(Pos.CENTER_LEFT);
		pageButton.setOnAction(e -> openPageBrowser());
		// Turned off so underscores in page names are shown literally rather than read as keyboard
		// mnemonics.
		pageButton.setMnemonicParsing(false);

		dropdownButton.setStyle(commonButtonStyle + 
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "-fx-background-insets: 0, 1, 2;"
				+ "-fx-background-color: #2a2a2a;"
				+ "-fx-background-size: 16px 16px;"
				+ "-fx-border-color: #666666;"
				+ "-fx-border-width: 1px 0px 1px 0px;"
				+ "-fx-border-style: solid hidden solid hidden;"
				+ "-fx-background-image: url('resources/dropdownarrow.png');"
		);
		dropdownButton.setOnAction(e -> openPageBrowser());
		
		newFolderButton.setStyle(commonButtonStyle +
				"-fx-border-color: #666666;" +
				"-fx-border-width: 1px;" +
				"-fx-background-size: 18px 18px;" +
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "-fx-background-insets: 0, 1, 2;"
				+ "-fx-background-color: #666666;" + 
				"-fx-background-image: url('resources/ic_plus.png');"
		);
		newFolderButton.setOnAction(e -> callbacks.onNewPage());
		Tooltip ptt = new Tooltip(Messages.getMessage("PageSelectorControl.tooltip.new_page_folder"));
		// A 1ms delay makes the tooltip appear almost as soon as the pointer rests on the button.
		ptt.setShowDelay(Duration.millis(1));
		ptt.setStyle("-fx-font-size: 12px;");
		newFolderButton.setTooltip(ptt);
		
		deleteButton.setStyle(commonButtonStyle +
				"-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "-fx-background-insets: 0, 1, 2;"
				+ "-fx-background-color: #666666;"
				+ "-fx-border-color: #2a2a2a;"
				+ "-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-image: url('resources/bckup_delete.png');"
		);
		deleteButton.setOnAction(e -> callbacks.onDeletePage());
		Tooltip dtt = new Tooltip(Messages.getMessage("PageSelectorControl.tooltip.delete_current_page"));
		dtt.setShowDelay(Duration.millis(1));
		dtt.setStyle("-fx-font-size: 12px;");
		deleteButton.setTooltip(dtt);

		settingsButton.setStyle(commonButtonStyle +
				"-fx-border-color: #2a2a2a;"
				+ "-fx-border-width: 0px 0px 0px 1px;"
				+ "-fx-border-style: hidden hidden hidden solid;"
				+ "-fx-background-size: 22px 22px;"
				+ "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "-fx-background-insets: 0, 1, 2;"
				+ "-fx-background-color: #666666;"
				+ "-fx-background-image: url('resources/icon_settings.png');"
				+ "-fx-background-radius: 0 10 10 0;");

		settingsButton.setOnAction(e -> callbacks.onManageFolders());
		ptt = new Tooltip(Messages.getMessage("PageSelectorControl.tooltip.manage_pages_folder"));
		ptt.setShowDelay(Duration.millis(1));
		ptt.setStyle("-fx-font-size: 12px;");
		settingsButton.setTooltip(ptt);
		
		// The order of the children below sets the left-to-right layout, and the rounded left edge
		// of the page button and the rounded right edge of the settings button make the five read
		// as one bar.
		StageControls.setControlWidth(pageButton,buttonWidth);
		StageControls.setControlHeight(pageButton,buttonHeight);
		this.getChildren().add(pageButton);
		this.getChildren().add(dropdownButton);
		this.getChildren().add(newFolderButton);
		this.getChildren().add(deleteButton);
		this.getChildren().add(settingsButton);

		baseStyle = commonButtonStyle;
		baseStyle += "-fx-border-color: #666666;"
				+ "-fx-border-width: 1px 1px 1px 1px;"
				+ "-fx-border-style: solid solid solid solid;"
				+ "-fx-border-radius: 10 10 10 10;"
				+ "-fx-background-size: 24px 24px;"
				+ "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
				+ "-fx-background-insets: 0, 1, 2;"
				+ "-fx-background-color: #666666;"
				+ "-fx-background-radius: 10 10 10 10;";

		// Starts with the landscape icon; only refreshAspectButton switches it afterwards.
		aspectButton.setStyle(baseStyle + "-fx-background-image: url('resources/phone_landscape.png');");
		aspectButton.setOnAction(e -> showAspectMenu());
		ptt = new Tooltip(Messages.getMessage("PageSelectorControl.tooltip.change_preview_aspect_ratio"));
		ptt.setShowDelay(Duration.millis(1));
		ptt.setStyle("-fx-font-size: 12px;");
		aspectButton.setTooltip(ptt);
		this.getChildren().add(aspectButton);
		// The 30px left margin separates the aspect button from the page bar.
		HBox.setMargin(aspectButton,  new Insets(0,0,0,30));

		if (Pref.getInstance().isExpertMode()) {
			// Expert mode: the page settings button is added after the aspect button
			pageSettingsButton.setStyle("-fx-pref-height: 42px;"
					+ "-fx-min-height: 42px;"
					+ "-fx-max-height: 42px;"
					+ "-fx-font-size: 13;"
					+ "-fx-font-family: 'Poppins';"
					+ "-fx-text-fill: #ffffff;"
					+ "-fx-background-repeat: no-repeat;"
					+ "-fx-background-position: center;"
					+ "-fx-focus-color: transparent;"
					+ "-fx-faint-focus-color: transparent; "
					+ "-fx-border-color: #666666;"
					+ "-fx-border-width: 1px 1px 1px 1px;"
					+ "-fx-border-style: solid solid solid solid;"
					+ "-fx-border-radius: 10 10 10 10;"
					+ "-fx-background-color: -fx-outer-border, -fx-inner-border, -fx-body-color;"
					+ "-fx-background-insets: 0, 1, 2;"
					+ "-fx-background-color: #666666;"
					+ "-fx-background-radius: 10 10 10 10;");
			pageSettingsButton.setPadding(new Insets(0, 10, 0, 10));
			pageSettingsButton.setOnAction(e -> openPreviewWindow());
			HBox.setMargin(pageSettingsButton, new Insets(0, 0, 0, 30));
			this.getChildren().add(pageSettingsButton);
		}
		
	}
	
	/**
	 * Displays the preview window of the current page along with page settings
	 */
	private void openPreviewWindow() {
		double rootWindowXPos = MainStage.instance.getX();
		double rootWindowYPos = MainStage.instance.getY();
		
		previewWindow = new OverlayStage(pageModel, pageHost, editorPanel);
		previewWindow.setX(rootWindowXPos + 519);
		previewWindow.setY(rootWindowYPos + 138);
		previewWindow.initOwner(MainStage.instance);
		previewWindow.show();
	}

	/**
	 * Rebuilds the menu on each click so it lists the clients connected at that moment. It has an
	 * optional current-ratio header, two fixed defaults, and two entries per client.
	 */
	private void showAspectMenu() {

		ContextMenu		menu = new ContextMenu(); 
		menu.getStyleClass().add("GenericContextMenuNonFixedWidth");
		menu.setStyle(ThemeManager.getInstance().getPaletteDescription());
		// The header reads Max when the ratio is within 0.005 of 1 or below -0.995, as it is for
		// the -1 set by Default Landscape.
		if (aspectRatio < 1.005 && aspectRatio > 0.995 || aspectRatio < -0.995) {
			CheckMenuItem ck = new CheckMenuItem();
			ck.setText("Current ratio: Max");		
			ck.setSelected(true);
			menu.getItems().add(ck);
		} else if (aspectRatio > 1 || aspectRatio < 1) {
			CheckMenuItem ck = new CheckMenuItem();
			ck.setText("Current ratio: " + ThreadUtils.decimalFormat.format(aspectRatio));		
			ck.setSelected(true);
			menu.getItems().add(ck);
		}
		
		menu.getItems().add(new SeparatorMenuItem());
		MenuItem mi = new MenuItem();
		mi.setText("Default Landscape (Max)");		
		mi.setOnAction(e -> {
			aspectRatio = -1;
			callbacks.onAspectRatioChange(aspectRatio);
			refreshAspectButton();
		});
		menu.getItems().add(mi);
		mi = new MenuItem();
		mi.setText("Default Portrait (Max)");		
		mi.setOnAction(e -> {
			// 1.5 is above 1, so refreshAspectButton shows the portrait icon.
			aspectRatio = 1.5;
			callbacks.onAspectRatioChange(aspectRatio);			
			refreshAspectButton();
		});
		menu.getItems().add(mi);
		
		// For a client reporting 1920 x 1080, the first entry sets 1080/1920 = 0.5625 (landscape
		// icon). The second sets 1920/1080 ≈ 1.78 (portrait icon).
		for(ClientConnection client : ConnectionManager.getInstance().getConnections()) {
			double widthWhenLandscape = client.getMaxWidth();
			double heightWhenLandscape = client.getMaxHeight();
			// When width equals height, both entries are labelled Portrait.
			String ratioTextWhenLandscape = (widthWhenLandscape > heightWhenLandscape ? "Landscape" : "Portrait");				
			String ratioTextWhenPortrait = (heightWhenLandscape > widthWhenLandscape ? "Landscape" : "Portrait");				
			mi = new MenuItem();
			mi.setText(client.getDeviceName() + " " + ratioTextWhenLandscape + " (" + widthWhenLandscape + " x " + heightWhenLandscape + ")");		
			mi.setOnAction(e -> {
				aspectRatio = heightWhenLandscape / widthWhenLandscape;		
				callbacks.onAspectRatioChange(aspectRatio);
				refreshAspectButton();
			});
			menu.getItems().add(mi);
			
			mi = new MenuItem();
			mi.setText(client.getDeviceName() + " " + ratioTextWhenPortrait + " (" + heightWhenLandscape + " x " + widthWhenLandscape + ")");					
			mi.setOnAction(e -> {
				aspectRatio = widthWhenLandscape / heightWhenLandscape;		
				callbacks.onAspectRatioChange(aspectRatio);
				refreshAspectButton();
			});
			menu.getItems().add(mi);
		}
		
		// Shown at the current mouse position, owned by the main window.
		menu.show(MainStage.instance, MouseUtils.getMouseX(), MouseUtils.getMouseY());
		
	}

	public void setCurrentPath(String path) {
		currentPath = path;
		updateButtonText();
	}
	
	/**
	 * Keeps the text after the last platform separator and removes every ".tml" in it. With "/" as
	 * separator, "pages/Home.tml" becomes "Home". A path without a separator is shown whole,
	 * extension included.
	 */
	private void updateButtonText() {
		int div = currentPath.lastIndexOf(File.separator);
		String text = currentPath;
		if (div > -1) {
			text = currentPath.substring(div + 1);
			text = text.replace(".tml", "");
		}
		pageButton.setText(text);
	}

	/**
	 * Delegates to the PageManager singleton and does not depend on this control's state.
	 */
	public int getPageCount() {
		return PageManager.getInstance().getPageCount();
	}
	
	public String getCurrentPath() {
		return currentPath;
	}
	
	public boolean hasPage(String pagePath) {
		if(PageManager.getInstance().getPage(pagePath) != null) {
			return true;
		}

		return false;
	}
	
	/**
	 * Opens a new pages-only browser, 332 by 400, each time, 42px right of and 138px below the
	 * main window's origin. The path the user picks is passed to the main stage's tab filter.
	 */
	private void openPageBrowser() {
		double rootWindowXPos = MainStage.instance.getX();
		double rootWindowYPos = MainStage.instance.getY();

		PageSelector2 ps = new PageSelector2(332, 400, ThemeManager.getInstance().getPalette().getPrimaryColor(),
				ThemeManager.getInstance().getPalette().getSecondaryColor(), PageViewMode.VIEW_FOR_PAGES_ONLY,
				path -> MainStage.instance.applyTabFilter(path), currentPath);
		ps.setX(rootWindowXPos + 42);
		ps.setY(rootWindowYPos + 138);
		ps.initOwner(MainStage.instance);
		ps.show();
	}
	
	/**
	 * Ratios above 1 (taller than wide) get the portrait icon. Everything else, including -1 for
	 * Max, gets the landscape icon. The new tooltip has the default show delay, not the 1ms set in
	 * the constructor.
	 */
	private void refreshAspectButton() {
		if (aspectRatio > 1) {
			aspectButton.setStyle(baseStyle + "-fx-background-image: url('resources/phone_portrait.png');");
			aspectButton.setTooltip(new Tooltip(Messages.getMessage("Page.portrait_preview")));
		} else {
			aspectButton.setStyle(baseStyle + "-fx-background-image: url('resources/phone_landscape.png');");
			aspectButton.setTooltip(new Tooltip(Messages.getMessage("Page.Landscape_preview")));
		}
	}

	public double getAspectRatio() {
		return aspectRatio;
	}

	/**
	 * Acts only while the ratio is Max. The update is queued on the JavaFX thread, so it can be
	 * called from other threads. Once it runs, w=1920 and h=1080 give 0.5625, which is no longer
	 * below -0.995. Later calls are then ignored until the menu sets -1 again. The check runs
	 * before the queued update, so several calls made before the first one runs all apply in turn.
	 */
	public void updateAspectRatio(int w, int h) {
		if (aspectRatio < -.995) { // only while on Max
			Platform.runLater(() -> {
				aspectRatio = (double) h / (double) w;
				refreshAspectButton();
			});
		}
	}

	public void setPageModel(Page p) {
		this.pageModel = p;
	}

	/**
	 * Does nothing before any preview window has been opened, and otherwise resizes only the
	 * latest one.
	 */
	public void setDialogHeight(int height) {
		if(this.previewWindow != null) {
			previewWindow.setHeight(height);
		}
	}
}
