package app.util;

import java.io.File;
import java.util.HashMap;

import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Simple static cache for images
 */
public class ImageCache {

	/** Static instance of this class for singleton pattern */
	private static ImageCache instance;

	/** HashMap to hold the cached images */
	private HashMap<String,Image> images;
	/**
	 * A 1x1 image that is loaded once in the constructor and shared by every caller of
	 * getWhitePixel.
	 */
	private Image whitePixel;

	/**
	 * Private constructor to avoid using the class not in singleton mode
	 */
	private ImageCache() {
		this.images = new HashMap<>();
		// The 1x1 requested size with smoothing turned off keeps it to exactly one pixel, whatever
		// the size of the source file.
		this.whitePixel = new Image("/resources/white_pixel.png", 1, 1, false, false);
	}

	/**
	 * Singleton instance getter, will try to init a new instance if nothing there yet
	 * @return The instance of this class
	 */
	public static ImageCache getInstance() {
		// Only synchronize as long as there is no instance yet
		if (instance == null) {
			synchronized (ImageCache.class) {
				// And within synchronized, only create new instance if null
				if (instance == null) {
					instance = new ImageCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns a JavaFX image object from the images folder of the app
	 * @param name The name of the file to load
	 * @return The image
	 */
	public Image getImage(String name) {
		Image image = images.get(name);
		if (image == null) {
			image = new Image("/resources/" + name);
			images.put(name, image);
		}
		return image;
	}

	/**
	 * The result keeps the alpha of each source pixel and fills every pixel with the one flat
	 * color, so all shading in the source is lost. A null color returns the untinted image.
	 */
	public Image getTintedImage(String name, String color) {
		if (color == null) return getImage(name);

		// The key is name + "_" + color + ".png", for example "cat_run.png_#ff0000.png". It shares
		// the map with plain names, so a resource whose file name matches this pattern would
		// collide with the tinted entry.
		Image image = images.get(name + "_" + color + ".png");
		if (image == null) {
			// Tint the image with the selected color
			Image src = new Image("/resources/" + name);
			Color newColor = Colors.toHexRgbaFx(Colors.parseHex(color));
			int w = (int) src.getWidth();
			int h = (int) src.getHeight();

			WritableImage dest = new WritableImage(w, h);

			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					double opacity = src.getPixelReader().getColor(x, y).getOpacity();
					// The Color components are in the range 0..1 and are scaled to 0..255 for
					// Color.rgb. For example, 0.5 becomes 127, because the cast truncates.
					dest.getPixelWriter().setColor(x, y, Color.rgb(
							(int) (newColor.getRed() * 255),
							(int) (newColor.getGreen() * 255),
							(int) (newColor.getBlue() * 255),
							opacity
					));
				}
			}

			images.put(name + "_" + color + ".png", dest);
			return dest;
		}
		return image;
	}

	public Image getSizedImage(String name, int w, int h) {
		// The key includes the size, so every w x h is loaded and cached separately, with the
		// ratio kept and smoothing on.
		Image image = images.get(name + "_" + w + "_" + h + ".png");
		if (image == null) {
			image = new Image("/resources/" + name, w, h, true, true);
			images.put(name + "_" + w + "_" + h + ".png", image);
		}
		return image;
	}

	public Image getTintedFileImage(File file, int w, int h, Color color) {
		String path = file.getAbsolutePath();
		// The key includes the absolute path, w, h and color, so each combination is loaded and
		// cached separately.
		String key = path + "_" + w + "_" + h + "_" + color;
		Image image = images.get(key);
		if (image == null) {
			image = ImageUtils.tintImage(new Image(new File(path).toURI().toString(), w, h, true, true), color);
			images.put(key, image);
		}
		return image;
	}

	public Image loadScaledImage(File file, int w, int h, Color color) {
		return getTintedFileImage(file, w, h, color);
	}

	public Image getIconSnapshot(String name, int w, int h) {
		// The cache holds the full-size source image under a "v2" key that includes w and h. A new
		// snapshot is rendered on every call.
		Image image = images.get(name + "_" + w + "_" + h + "v2.png");
		if (image == null) {
			image = new Image("/resources/" + name);
			images.put(name + "_" + w + "_" + h + "v2.png", image);
		}

		ImageView imageView = new ImageView(image);
		imageView.setStyle("-fx-background-color: transparent;");
		imageView.setPreserveRatio(true);
		imageView.setFitWidth(w);
		imageView.setFitHeight(h);

		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.TRANSPARENT);

		// The snapshot must run on the JavaFX application thread. The transparent fill keeps the
		// areas outside the fitted, ratio-kept image see-through.
		return imageView.snapshot(snapshotParameters, null);
	}

	public Image getTintedIconSnapshot(String name, int w, int h, Color color) {
		// The key includes the color, so tinted images are cached apart from the plain ones of
		// getIconSnapshot and from each other.
		Image image = images.get(name + "_" + w + "_" + h + "_" + color + "v2.png");
		if (image == null) {
			image = ImageUtils.tintImage(new Image("/resources/" + name), color);
			images.put(name + "_" + w + "_" + h + "_" + color + "v2.png", image);
		}

		ImageView imageView = new ImageView(image);
		imageView.setStyle("-fx-background-color: transparent;");
		imageView.setPreserveRatio(true);
		imageView.setFitWidth(w);
		imageView.setFitHeight(h);

		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.TRANSPARENT);

		return imageView.snapshot(snapshotParameters, null);
	}

	public Image getTintedFileIconSnapshot(File file, int w, int h, Color color) {
		Image image = getTintedFileImage(file, w, h, color);

		ImageView imageView = new ImageView(image);
		imageView.setStyle("-fx-background-color: transparent;");
		imageView.setPreserveRatio(true);
		imageView.setFitWidth(w);
		imageView.setFitHeight(h);

		SnapshotParameters snapshotParameters = new SnapshotParameters();
		snapshotParameters.setFill(Color.TRANSPARENT);

		return imageView.snapshot(snapshotParameters, null);
	}

	public Image getWhitePixel() {
		return whitePixel;
	}

	/**
	 * Returns the tinted icon for a category id, or the sized app logo for unknown ids
	 */
	public Image getCategoryIcon(int categoryId, String tintColor) {
		// The ids are fixed values shared with callers. The gap at 9 and the ids at 3001 and 99901
		// and above map to the listed files, and any unknown id falls back to the untinted 24x24
		// logo.
		switch (categoryId) {
			case 1 -> {
				return getTintedImage("cat_run.png", tintColor);
			}
			case 2 -> {
				return getTintedImage("cat_nav.png", tintColor);
			}
			case 3 -> {
				return getTintedImage("cat_input_v2.png", tintColor);
			}
			case 4 -> {
				return getTintedImage("cat_media.png", tintColor);
			}
			case 5 -> {
				return getTintedImage("cat_utility.png", tintColor);
			}
			case 6 -> {
				return getTintedImage("cat_obs.png", tintColor);
			}
			case 7 -> {
				return getTintedImage("cat_slobs.png", tintColor);
			}
			case 8 -> {
				return getTintedImage("cat_xsplit.png", tintColor);
			}
			case 10 -> {
				return getTintedImage("cat_twitter.png", tintColor);
			}
			case 11 -> {
				return getTintedImage("cat_twitch.png", tintColor);
			}
			case 12 -> {
				return getTintedImage("cat_logic.png", tintColor);
			}
			case 13 -> {
				return getTintedImage("cat_visuals.png", tintColor);
			}
			case 14 -> {
				return getTintedImage("cat_http.png", tintColor);
			}
			case 15 -> {
				return getTintedImage("cat_hue.png", tintColor);
			}
			case 16 -> {
				return getTintedImage("cat_file.png", tintColor);
			}
			case 17 -> {
				return getTintedImage("cat_states.png", tintColor);
			}
			case 18 -> {
				return getTintedImage("cat_melnolor.png", tintColor);
			}
			case 19 -> {
				return getTintedImage("cat_photoshop.png", tintColor);
			}
			case 20 -> {
				return getTintedImage("cat_lightroom.png", tintColor);
			}
			case 3001 -> {
				return getTintedImage("cat_input.png", tintColor);
			}
			case 3002 -> {
				return getTintedImage("action_cat_mouse_icon.png", tintColor);
			}
			case 99901 -> {
				return getTintedImage("action_cat_mouse_icon.png", tintColor);
			}
			case 99902 -> {
				return getTintedImage("action_cat_windows_icon.png", tintColor);
			}
			case 99903 -> {
				return getTintedImage("action_cat_clipboard_icon.png", tintColor);
			}
			case 99904 -> {
				return getTintedImage("action_cat_folder_icon.png", tintColor);
			}
			case 99905 -> {
				return getTintedImage("action_cat_powershell_icon.png", tintColor);
			}
			case 99906 -> {
				return getTintedImage("action_cat_timer_icon.png", tintColor);
			}
			case 99907 -> {
				return getTintedImage("action_cat_event_icon.png", tintColor);
			}
		}
		return getSizedImage("touchportal_logo.png", 24, 24);
	}
}
