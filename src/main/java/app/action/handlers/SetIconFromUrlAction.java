package app.action.handlers;

import app.core.actions2.StateUpdateThread;
import app.core.connection.ClientConnection;
import app.core.controls.AppPaths;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.FileUtil;
import app.util.ImageUtils;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;

import javafx.scene.image.Image;
import javafx.scene.layout.Pane;

import net.coobird.thumbnailator.Thumbnails;

import org.json.JSONObject;

/**
 * Downloads an image from a URL, scales it to a button icon and sends it to the devices.
 */
public class SetIconFromUrlAction extends Action2 {

	/**
	 * Written into "kActionType"; also public and not final, so other code can read it.
	 */
	public static String actionType = "SET_ICON_FROM_URL_ACTION";
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);
	}

	private Coordinate buttonPosition = Coordinate.UNSET;
	private String pageTitle = "";
	private String pageId = "";

	/**
	 * Configures the serializable metadata that describes the URL-to-icon action.
	 */
	public SetIconFromUrlAction() {
		setProperty("kActionType", actionType);
		setProperty("kName", "Set Icon from Url");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_set_icon_from_url"));
		setProperty("kCI", 13);
		setProperty("kColorIndex", 17);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "url_to_icon");
		setValue("kF", "");
	}

	@Override
	public String getDefaultName() {
		// No state values are passed here, so placeholders are resolved without them in the
		// displayed name.
		return "[" + "Set Icon from URL" + "] " + StateManager.resolvePlaceholders((String) getValue2("kF"), null);
	}

	@Override
	/**
	 * Retrieves the image referenced by the configured URL, scales it down if needed and dispatches a payload to devices.
	 *
	 * @param stateValues optional state values used to resolve placeholders in the URL
	 */
	public void execute(StringMap stateValues) {
		// Placeholders are resolved per execution with the given state values, so the URL can
		// change between runs.
		String url = StateManager.resolvePlaceholders((String) getValue2("kF"), stateValues);
		if (url == null || url.isEmpty()) {
			Logger.getInstance().logError("Visuals",
					"Cannot set icon from url when no url has been set, skipping action");
			return;
		}
		// Loading and scaling happen off the calling thread; execute returns before the payload is
		// sent.
		new Thread(() -> {
			Image image = new Image(url);
			if (image == null) {
				Logger.getInstance().logError("Visuals", "Could not load the url to image: " + url);
				return;
			}
			Random rand = new Random();
			long longTime = new Date().getTime();
			// Time plus a random number keeps names of concurrent downloads in the cache folder
			// from colliding, e.g. "1700000000000_42.png".
			String imageName = longTime + "_" + rand.nextInt(1000000) + ".png";
			String completePath = AppPaths.getCacheFolder() + File.separator + imageName;
			File iconFile = new File(completePath);
			new File(AppPaths.getCacheFolder()).mkdirs();
			ImageUtils.writeImageToFile(image, iconFile, "png");
			// A missing file is the failure signal here, since the constructed Image is never
			// null.
			if (!iconFile.exists()) {
				Logger.getInstance()
						.logError("Visuals",
								"Failed setting icon from url, seems url does not translate to image: " + url);
				return;
			}
			// Only oversized images are reduced, to fit within 128x128 with aspect kept. If
			// scaling fails, the unscaled file is still sent.
			if (image.getWidth() > 128 || image.getHeight() > 128) {
				try {
					Thumbnails.of(iconFile).size(128, 128).imageType(BufferedImage.TYPE_INT_ARGB).toFile(iconFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			StateUpdateThread stateUpdateThread = new StateUpdateThread(null);
			stateUpdateThread.setTargetId(pageId);

			// The file is encoded before deletion; the payload carries the bytes, not a path.
			String b64icon = FileUtil.encodeBase64(iconFile);

			iconFile.delete(); // no longer need the icon

			JSONObject payload = new JSONObject();
			payload.put("type", "updateButtonIconPermanent");
			payload.put("btnX", this.buttonPosition.x);
			payload.put("btnY", this.buttonPosition.y);
			payload.put("btnIcon64", b64icon);
			payload.put("pageTitle", this.pageTitle);
			payload.put("imagename", imageName);
			stateUpdateThread.addPayload(payload);
			stateUpdateThread.start();

			Logger.getInstance().logInfo("Visuals", "New image from url is send to devices (" + url + ")");

		}).start();

	}

	@Override
	/**
	 * Creates the form row that lets the user configure the remote URL for the icon.
	 *
	 * @param w           width of the enclosing container
	 * @param marginTop   vertical padding above the row
	 * @param marginBottom vertical padding below the row
	 * @param r           corner radius applied on the upper side
	 * @param extra       corner radius applied on the lower side
	 * @return populated form row exposing a single text input
	 */
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The form row is built once and cached in owner. Later calls return the same pane and do
		// not re-read "kF".
		if (owner != null) {
			return owner;
		}
		owner = new FormRow(this);
		FormRow fRow = owner;
		fRow.addLabel(1, Messages.getMessage("SetIconWithUrlAction.prefix"));
		fRow.addTextInput(3, (String) getValue2("kF"), value -> putValue("kF", (String)value));

		return fRow;
	}

	/**
	 * Updates the button position that will receive the new icon.
	 *
	 * @param buttonPosition grid position of the target button
	 */
	public void setButtonPosition(Coordinate buttonPosition) {
		this.buttonPosition = buttonPosition;
	}

	/**
	 * Sets the page title for the payload, resolved for the given connection.
	 *
	 * @param pageTitle human-readable page title
	 * @param connection client connection the title is resolved for
	 */
	public void setPageTitle(String pageTitle, ClientConnection connection) {
		// The title is resolved for one connection, so the stored value is meant for that client.
		this.pageTitle = ThreadUtils.resolvePageTitle(pageTitle, connection);
	}

	/**
	 * Tracks the identifier of the page where the icon will be applied.
	 *
	 * @param pageId device page identifier
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}
}
