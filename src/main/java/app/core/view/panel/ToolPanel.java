package app.core.view.panel;

import app.core.controls.AppPaths;
import app.core.actions.Action;
import app.core.actions.ActionPanel;
import app.core.actions.ActionPanelListener;
import app.core.actions.ActionTable;
import app.core.dialogs.Dialogs;
import app.core.model4.ButtonConfig;
import app.core.model4.ObservableItem;
import app.core.utilities.Pref;
import app.frames.IconPackSelectorFrame;
import app.frames.Messages;
import app.upgrades.UpgradeDialogs;
import app.border.upgrade.ProUpgrade;
import app.util.ImageCache;

import com.google.common.io.Files;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import net.coobird.thumbnailator.Thumbnails;

/**
 * The type Tool panel.
 */
public abstract class ToolPanel {

	/**
	 * The Stage.
	 */
	public Stage stage;
	
	protected ImageView navIcon;
	protected ImageView inputIcon;
	protected ImageView utilityIcon;
	protected ImageView mediaIcon;
	protected ImageView obsIcon;
	protected ImageView xsplitIcon;
	protected ImageView slobsIcon;
	protected ImageView melnoLorIcon;
	protected ImageView twitchIcon;
	protected ImageView visualsIcon;
	protected ImageView logicIcon;
	protected ImageView httpIcon;
	protected ImageView hueIcon;
	protected ImageView fileIcon;
	protected ImageView backupIcon;
	protected ImageView statesIcon;
	protected ImageView photoshopIcon;
	protected ImageView lightroomIcon;
	protected ImageView favoritesIcon;
	
	/**
	 * The Image size.
	 */
	protected int imageSize = 250;
	/**
	 * The Target.
	 */
	public ButtonConfig target;
	/**
	 * The Offset x.
	 */
	protected double offsetX, /**
	 * The Offset y.
	 */
	offsetY;
	/**
	 * The Cell width.
	 */
	protected int cellWidth = 1, /**
	 * The Cell height.
	 */
	cellHeight = 1;
	/**
	 * The Items.
	 */
	protected ArrayList<ObservableItem> items = new ArrayList<ObservableItem>();
	/**
	 * The Image path.
	 */
	protected String imagePath = "";
	/**
	 * The Page index.
	 */
	protected int pageIndex = 1;
	/**
	 * The Action.
	 */
	protected Action act;
	/**
	 * The Pane.
	 */
	public ActionPanel pane;
	/**
	 * The Text.
	 */
	protected String text = "";


	/**
	 * Instantiates a new Tool panel.
	 *
	 * @param st the st
	 */
	public ToolPanel(Stage st) {
		stage = st;
		// Icons are loaded here, before any subclass constructor body runs; subclass fields are
		// not yet initialised when loadIcons executes.
		loadIcons();
	}

	/**
	 * Init.
	 */
	public abstract void init();

	/**
	 * Refresh.
	 */
	public abstract void refresh();

	/**
	 * Create top pane pane.
	 *
	 * @return the pane
	 */
	public abstract Pane createTopPane();

	/**
	 * Create side pane pane.
	 *
	 * @return the pane
	 */
	public abstract Pane createSidePane();

	/**
	 * On ready.
	 */
	public abstract void onReady();

	/**
	 * On show.
	 */
	public abstract void onShow();

	/**
	 * On hide.
	 */
	public abstract void onHide();

	/**
	 * On resize.
	 */
	public abstract void onResize();

	/**
	 * Is changed boolean.
	 *
	 * @return the boolean
	 */
	public abstract boolean isChanged();

	/**
	 * Save.
	 */
	public abstract void save();

	/**
	 * Gets row count.
	 *
	 * @return the row count
	 */
	public abstract int getRowCount();

	/**
	 * Apply action.
	 *
	 * @param act the act
	 */
	public abstract void applyAction(Action act);

	/**
	 * Bind target.
	 *
	 * @param btn the target
	 */
	protected abstract void bindTarget(ButtonConfig btn);

	/**
	 * Update image.
	 */
	protected abstract void updateImage();

	/**
	 * Reset.
	 */
	public abstract void reset();

	/**
	 * Create pane pane.
	 *
	 * @param rows the rows
	 * @return the pane
	 */
	public Pane createPane(int rows) {
		// The panel is built with the given rows and one column; chosen items go straight to
		// applyAction, and search text is stored in text.
		pane = new ActionPanel(rows, 1, stage, new ActionPanelListener() {
			@Override
			public void onItemChosen(Action act) {
				applyAction(act);
			}

			@Override
			public void onWidthChanged(int width) {
			}

			@Override
			public void onSearchChanged(String text) {
				setText(text);
			}
		});
		return pane;
	}

	/**
	 * Sets text.
	 *
	 * @param text the text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Gets text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Gets default size.
	 *
	 * @return the default size
	 */
	public int getDefaultSize() {
		return 250;
	}

	private void loadIcons() {
		navIcon = new ImageView(ImageCache.getInstance().getImage("cat_nav.png"));
		inputIcon = new ImageView(ImageCache.getInstance().getImage("cat_input_v2.png"));
		utilityIcon = new ImageView(ImageCache.getInstance().getImage("cat_utility.png"));
		mediaIcon = new ImageView(ImageCache.getInstance().getImage("cat_media.png"));
		obsIcon = new ImageView(ImageCache.getInstance().getImage("cat_obs.png"));
		xsplitIcon = new ImageView(ImageCache.getInstance().getImage("cat_xsplit.png"));
		slobsIcon = new ImageView(ImageCache.getInstance().getImage("cat_slobs.png"));
		melnoLorIcon = new ImageView(ImageCache.getInstance().getImage("cat_melnolor.png"));
		twitchIcon = new ImageView(ImageCache.getInstance().getImage("cat_twitch.png"));
		visualsIcon = new ImageView(ImageCache.getInstance().getImage("cat_visuals.png"));
		logicIcon = new ImageView(ImageCache.getInstance().getImage("cat_logic.png"));
		httpIcon = new ImageView(ImageCache.getInstance().getImage("cat_http.png"));
		hueIcon = new ImageView(ImageCache.getInstance().getImage("cat_hue.png"));
		fileIcon = new ImageView(ImageCache.getInstance().getImage("cat_file.png"));
		backupIcon = new ImageView(ImageCache.getInstance().getImage("bckup_view.png"));
		statesIcon = new ImageView(ImageCache.getInstance().getImage("cat_states.png"));
		photoshopIcon = new ImageView(ImageCache.getInstance().getImage("cat_photoshop.png"));
		lightroomIcon = new ImageView(ImageCache.getInstance().getImage("cat_lightroom.png"));
		favoritesIcon = new ImageView(ImageCache.getInstance().getImage("cat_favorites.png"));
		// Overrides the 250 default with the preferred left-area width, so imageSize reflects
		// preferences rather than getDefaultSize.
		imageSize = Pref.getInstance().getTouchButtonLeftAreaWidth();
	}

	/**
	 * Setup.
	 *
	 * @param columns the columns
	 * @param rows    the rows
	 * @param btn     the target
	 * @param x       the x
	 * @param y       the y
	 */
	public void setup(int columns, int rows, ButtonConfig btn, double x, double y) {
		target = btn;
		offsetX = x;
		offsetY = y;
		// The cell size comes from the button itself, not from the columns and rows arguments,
		// which this method leaves unused.
		cellWidth = target.getColumns();
		cellHeight = target.getRows();

		// The target and offsets must be assigned before binding, and binding happens before
		// onReady so subclasses see a fully bound target.
		bindTarget(target);
		onReady();
	}

	/**
	 * Choose image.
	 *
	 * @return the boolean
	 */
	protected boolean chooseImage() {

		String pth = Pref.getInstance().getLastPathIcon();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(Messages.getMessage("TouchObjectFrame.open_file_image_title"));
		fileChooser.getExtensionFilters().addAll(
				new ExtensionFilter(Messages.getMessage("TouchObjectFrame.open_file_image_title"), "*.jpg", "*.png", "*.gif"));
		File dir = new File(pth);
		// The last used folder is applied only if it still exists; otherwise the chooser opens at
		// its own default location.
		if (dir.exists()) {
			fileChooser.setInitialDirectory(dir);
		}
		File selectedFile = fileChooser.showOpenDialog(stage);
		if (selectedFile != null) {
			// Remembers the folder of the chosen file for the next dialog.
			Pref.getInstance().setLastPathIcon(selectedFile.getParent());
			processImage(selectedFile.getAbsolutePath());
			updateImage();
			return true;
		}
		return false;

	}

	/**
	 * Process image.
	 *
	 * @param path the path
	 */
	protected void processImage(String path) {

		this.imagePath = path;
		boolean thumb = true;
		String ext = ".png";
		String src = imagePath;
		// A name that merely contains ".jpg" or ".gif" anywhere in the path picks that extension;
		// everything else is stored as ".png". The ".gif" test runs second, so it wins when both
		// occur.
		if (src.toLowerCase().contains(".jpg")) ext = ".jpg";
		if (src.toLowerCase().contains(".gif")) {
			ext = ".gif";
			thumb = false;
		}
		// The stored name is the current time in milliseconds plus the extension, e.g.
		// 1700000000000.png, so two imports in the same millisecond would land on the same name.
		String name = new Date().getTime() + ext;
		String dest = AppPaths.getIconsFolder() + File.separator + name;
		try {
			if (thumb) {
				// Non-GIF images are scaled to fit within 128x128 and written as ARGB, keeping
				// transparency; GIFs are copied byte for byte so their frames survive.
				Thumbnails.of(src).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(dest);
			} else {
				Files.copy(new File(src), new File(dest));
			}
			target.setIconFile(name);

		} catch (IOException e1) {
			// On a failed write the target keeps its icon, and imagePath becomes empty.
			dest = "";
		}

		imagePath = dest;

		if (!thumb) {
			// The size warning applies only to copied GIFs, whose source size is kept unchanged;
			// the limit is 1 MiB (1,048,576 bytes).
			if (new File(src).length() > 1 * 1024 * 1024) {
				Dialogs.showInfo(Messages.getMessage("Message_image_too_large_be_aware"));
			}
			UpgradeDialogs.handleUpgrade(2, ProUpgrade.defaultPromoPage(), false, false);
		}

	}

	/**
	 * Show source dialog.
	 */
	protected void showSourceDialog() {
		IconPackSelectorFrame fr = new IconPackSelectorFrame(stage);
		fr.show();
	}

	/**
	 * Sets image file.
	 *
	 * @param file the file
	 */
	public void setImageFile(File file) {
		// A null file is ignored, leaving the current image unchanged.
		if (file != null) {
			processImage(file.getAbsolutePath());
		}
	}

	/**
	 * Create editor action table.
	 *
	 * @return the action table
	 */
	public ActionTable createEditor() {
		return null;
	}

	/**
	 * Gets pane.
	 *
	 * @return the pane
	 */
	public ActionPanel getPane() {
		return pane;
	}
}
