/*
 * Builds a settings page with an explanation line and three prompt fields for the OBS WebSocket
 * IP, port and password. Each field is preloaded from Pref and written back to Pref by its accept
 * callback. init creates the fields once from the constructor, and populate lays them out under a
 * toggle row. isAvailable submits them in order and resets the ObsManager connection only when all
 * three submit and at least one was modified beforehand; save then calls reset on each field.
 */
package app.settings.pages;

import app.core.connection.ConnectionManager;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.theme.CategoryIcons;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;
import app.util.Settings;

import java.util.regex.Pattern;

import javafx.scene.layout.VBox;

/**
 * SettingsFrame page for OBS integration settings. Configures WebSocket connection parameters for OBS
 * Studio including IP address, port number, and password.
 *
 * <p>
 * Provides input fields with validation for:
 * <ul>
 * <li>IP address (IPv6 rejected on a ready connection, otherwise local addresses only)</li>
 * <li>Port number (1-65535 range)</li>
 * <li>WebSocket password</li>
 * </ul>
 */
public class ObsSettings extends SettingsPage {

	/**
	 * Matches only an address written as eight colon-separated groups of one to four hex digits,
	 * or exactly ':' or '::'. The validator tests the trimmed input against it.
	 */
	private static final Pattern IPV6_PATTERN = Pattern.compile("^(([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|:|::)$");

	private PromptField ipField = null;
	private PromptField portField = null;
	private PromptField passwordField = null;
	private PromptField explainField = null;

	public ObsSettings() {
		super(2, 10, Messages.getMessage("Settings.option.obs"), "cat_obs.png");
		setColor(Colors.parseHex(CategoryIcons.getHexColor(9)));
		init();
	}

	@Override
	public void populate(final VBox vbox) {
		addToggleRow(vbox, null, true, null);
		addField(vbox, explainField);
		addField(vbox, ipField);
		addField(vbox, portField);
		addField(vbox, passwordField);
	}

	@Override
	public boolean isAvailable() {
		// The modified flags are read before any submit; restart stays false when nothing was
		// edited, so confirming an unchanged page never resets the OBS connection.
		boolean restart = false;
		if (ipField.isModified() ||
				portField.isModified() ||
				passwordField.isModified()) {
			restart = true;
		}
		// Submits stop at the first field that fails: later fields are not submitted, no reset
		// happens and the caller gets false.
		if (!ipField.submit()) {
			return false;
		}
		if (!portField.submit()) {
			return false;
		}
		if (!passwordField.submit()) {
			return false;
		}

		if (restart) {
			Logger.getInstance().logInfo("OBS", "Settings have changed. Current connection (if any) will " +
					"be terminated and a new connection will be made with the new information.");
			ObsManager.getInstance().reset();
		}
		return true;
	}

	@Override
	public void save() {
		// Only the three submitted fields are reset; the explanation text has nothing to reset.
		ipField.reset();
		portField.reset();
		passwordField.reset();
	}

	@Override
	protected void init() {
		createExplainField();
		createIpField();
		createPortField();
		createPasswordField();
	}

	private void createExplainField() {
		explainField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.obs_explain"))
				.build();
	}

	private void createPasswordField() {
		passwordField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_PASSWORD)
				.setLabel(Messages.getMessage("SettingsFrame.Label_OBS_websocket_password"))
				.setValue(Pref.getInstance().getObsWebsocketPassword())
				.setOnAccept((Object val) -> {
					final String passwd = ((String) val).trim();
					Pref.getInstance().setObsWebsocketPassword(passwd);
				})
				.build();
		// The password field stays active only when the 'obsPasswordFieldAllowPaste' setting is
		// true. The lookup defaults to false, so without that key the field is deactivated.
		if (!Settings.getInstance().getBoolean("obsPasswordFieldAllowPaste", false)) {
			passwordField.deactivate();
		}
	}

	private void createPortField() {
		portField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXTFIELD)
				.setLabel(Messages.getMessage("SettingsFrame.Label_OBS_websocket_port"))
				.setValue(Pref.getInstance().getObsWebsocketPort())
				.setValidator(val -> {
					// The value may arrive as an Integer, as the preloaded port can, or as typed
					// text. Both are normalized to a trimmed string before parsing.
					String val2 = "";
					if (val instanceof Integer) {
						val2 = "" + ((Integer) val);
					} else {
						val2 = ((String) val).trim();
					}
					int p = 4455;
					try {
						p = Integer.parseInt(val2);
						// Range check: '0' or '70000' returns 900, 'abc' fails parsing and returns
						// 901, and '8080' returns 0.
						if (p < 1 || p > 65535) {
							return 900; // "WebSocket port is incorrect."
						}
					} catch (final NumberFormatException nfe) {
						return 901; // "WebSocket port is not a number."
					}
					return 0;
				})
				.setOnAccept((Object val) -> {
					String val2 = "";
					if (val instanceof Integer) {
						val2 = "" + ((Integer) val);
					} else {
						val2 = ((String) val).trim();
					}
					// If parsing fails, p keeps its initial 4455, which passes the range check and
					// is stored. An out-of-range number returns without touching Pref.
					int p = 4455;
					try {
						p = Integer.parseInt(val2);
					} catch (final NumberFormatException nfe) {
						;
					}
					if (p < 1 || p > 65535) {
						return;
					}
					Pref.getInstance().setObsWebsocketPort(p);

				})
				.setOnError(code -> {
					// Maps the validator codes to their error messages; any other code shows
					// nothing.
					switch (code) {
						case 900:
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
							break;
						case 901:
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_is_not_number"));
							break;
					}
				})
				.build();
	}

	private void createIpField() {
		ipField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXTFIELD)
				.setLabel(Messages.getMessage("SettingsFrame.Label_OBS_websocket_ip"))
				.setValue(Pref.getInstance().getObsWebsocketIp())
				.setValidator((Object value) -> {
					// Trimmed before all checks, so ' localhost ' counts as localhost.
					final String ip = ((String) value).trim();
					// Which rules apply depends on whether ConnectionManager reports ready at the
					// moment of validation.
					if (ConnectionManager.getInstance().getReady()) {
						if (IPV6_PATTERN.matcher(ip).matches()) {
							// "IPv6 is not supported."
							return 901;
						}
						// This exact address is rejected with code 902.
						if (ip.trim().equalsIgnoreCase("192.168.56.1")) {
							return 902;
						}
					} else {
						// Without a ready connection only a local address (or none) is accepted.
						if (ip.isBlank() == false &&
								ip.equalsIgnoreCase("localhost") == false &&
								ip.equalsIgnoreCase("127.0.0.1") == false)
						{
							return 900;
						}
					}
					return 0;
				})
				.setOnAccept((Object val) -> {
					// Stores the trimmed text, so a blank entry saves an empty IP.
					final String ip = ((String) val).trim();
					Pref.getInstance().setObsWebsocketIp(ip);
				})
				.setOnError(code -> {
					switch (code) {
						case 900:
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("Obs.settings.msg.free_tp_use_localhost"));
							break;
						case 901:
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("Obs.settings.msg.ipv6_is_not_supported"));
							break;
					}
				})
				.build();
	}
}
