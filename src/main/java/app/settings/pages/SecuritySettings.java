/*
 * Builds a security settings page with a switch for Pref's secured flag and a scrollable list of
 * authorized devices, each with a revoke button. loadDevices reads the list from Pref's secure
 * connection data, decrypted with BlowfishCipher and parsed as JSON. When that data is empty, it
 * builds the list from the pipe-separated allowed-code string instead. revokeDevice removes a code
 * from both stores, and refreshDevices rebuilds the list after each revoke.
 */
package app.settings.pages;

import app.core.utilities.Pref;
import app.frames.Messages;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.BlowfishCipher;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.json.JSONArray;
import org.json.JSONObject;

public class SecuritySettings extends SettingsPage {

	private PromptField secureSwitch = null;
	/**
	 * Reused across refreshes: refreshDevices clears and refills it, and the scroll pane displays
	 * it.
	 */
	private VBox deviceList = new VBox(20);

	public SecuritySettings() {
		super(2, 0, Messages.getMessage("Settings.option.security"), "cat_security.png");
		init();
	}

	@Override
	public boolean isAvailable() {
		// Only the switch is submitted; revocations write to Pref immediately and need no save.
		if (!secureSwitch.submit()) {
			return false;
		}
		return true;
	}

	@Override
	public void save() {
		secureSwitch.reset();
	}

	@Override
	public void populate(final VBox vbox) {
		addToggleRow(vbox, null, true, null);
		addField(vbox, secureSwitch);
		addTitle(vbox, Messages.getMessage("SettingsSecurity.title_authorized_devices"));
		addDevicesSection(vbox);
	}

	private void addDevicesSection(final VBox vbox) {
		final ScrollPane sp = new ScrollPane();
		// Vgrow ALWAYS lets the scroll pane take the remaining height of the page.
		VBox.setVgrow(sp, Priority.ALWAYS);
		sp.setStyle("-fx-background: #323232; -fx-border-color: #323232;");
		sp.setContent(deviceList);
		// The list is filled before the pane is added, so the page opens with the current devices.
		refreshDevices();
		vbox.getChildren().add(sp);
	}

	final void refreshDevices() {
		final JSONArray devices = loadDevices();
		deviceList.getChildren().clear();
		// An empty array shows a single explanatory label instead of rows.
		if (devices.length() == 0) {
			final Label noDevicesLabel = new Label(Messages.getMessage("Settings_no_codes_to_revoke"));
			noDevicesLabel.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
			noDevicesLabel.setWrapText(true);
			noDevicesLabel.setMaxWidth(650);
			VBox.setMargin(noDevicesLabel, new Insets(24, 0, 0, 30));
			deviceList.getChildren().add(noDevicesLabel);
		} else {
			for (int i = 0; i < devices.length(); i++) {
				// optString yields an empty string for a missing key. Entries without a code are
				// skipped, and a missing name shows as an empty label.
				final String code = devices.getJSONObject(i).optString("code");
				final String name = devices.getJSONObject(i).optString("name");
				if (!code.isBlank()) {
					final HBox row = new HBox();
					VBox.setMargin(row, new Insets(0, 0, 0, 30));
					final Label codeLabel = new Label(code);
					codeLabel.setStyle("-fx-text-fill: #ffffff;" +
							"-fx-padding: 2 0 0 0;" +
							"-fx-font-family: 'Poppins';" +
							"-fx-font-size: 14px;");
					row.getChildren().add(codeLabel);
					final Label nameLabel = new Label(name);
					nameLabel.setStyle("-fx-text-fill: #ffffff;" +
							"-fx-padding: 2 0 0 30;" +
							"-fx-font-family: 'Poppins';" +
							"-fx-font-size: 14px;");
					nameLabel.setPrefWidth(300);
					nameLabel.setMaxWidth(300);
					row.getChildren().add(nameLabel);
					final Button revoke = new Button(Messages.getMessage("Generic_revoke_code_access"));
					revoke.getStyleClass().add("SettingsButton");
					revoke.setOnAction(new EventHandler<ActionEvent>() {
						@Override
						public void handle(final ActionEvent acv) {
							// Revoking rewrites Pref and then rebuilds the list, so the row
							// disappears at once.
							revokeDevice(name, code);
							refreshDevices();
						}
					});
					row.getChildren().add(revoke);
					HBox.setMargin(revoke, new Insets(0, 0, 0, 0));
					deviceList.getChildren().add(row);
				}
			}
		}
	}

	@Override
	protected void init() {
		createSecureSwitch();
	}

	private void createSecureSwitch() {
		secureSwitch = new PromptFieldBuilder()
				.setType(ControlType.TYPE_SWITCH)
				.setPlaceholder(Messages.getMessage("SettingsFrame.Checkbox_is_secure"))
				.setValue(Pref.getInstance().isSecured())
				.setOnAccept((final Object val) -> {
					Pref.getInstance().setSecured(((Boolean) val));
				})
				.build();
	}

	private JSONArray loadDevices() {
		String data = Pref.getInstance().getSecureConnectionData();
		var list = new JSONArray();
		// Empty or missing connection data falls back to the allowed-code string, with each code
		// listed under the name 'Mobile Device'.
		if (data == null || data.trim().isEmpty()) {
			data = Pref.getInstance().getSecureAllowed();
			// Four passes collapse runs of pipes, so 'a||||b' becomes 'a||b' and then 'a|b'. Empty
			// tokens left by leading or trailing pipes are skipped below.
			data = data.replace("||", "|");
			data = data.replace("||", "|");
			data = data.replace("||", "|");
			data = data.replace("||", "|");
			String tokens[] = data.split("\\|");
			for (String token : tokens) {
				if (token == null || token.trim().isEmpty() || token.equalsIgnoreCase("|")) {
					continue;
				}
				JSONObject obj = new JSONObject();
				obj.put("name", "Mobile Device");
				obj.put("code", token);
				list.put(obj);
			}
			return list;
		}
		try {
			// If decryption throws, data keeps the stored text and is parsed as a JSON array as it
			// is.
			data = BlowfishCipher.decrypt(data);
		} catch (final Exception ignore) {
		}
		list = new JSONArray(data);
		return list;
	}

    protected void revokeDevice(final String name, final String code) {
        // The loop keeps the last index whose code matches the given code case-insensitively.
        int revoke = -1;
        String token = Pref.getInstance().getSecureConnectionData();
        var array = new JSONArray();
        if (token != null && token.trim().isEmpty() == false) {
            try {
                token = BlowfishCipher.decrypt(token);
            } catch (Exception ignore) {
            }
            array = new JSONArray(token);
            for (int i = 0; i < array.length(); i++) {
                if (array.getJSONObject(i).getString("code").equalsIgnoreCase(code)) {
                    revoke = i;
                }
            }
            array.remove(revoke);
            try {
                // The remaining array is re-encrypted before it is stored; if encryption throws,
                // the stored data stays unchanged.
                Pref.getInstance().setSecureConnectionData(BlowfishCipher.encrypt(array.toString()));
            } catch (Exception ignore) {
            }
        }
        // The allowed-code string is rebuilt without the code, with each kept token followed by
        // '|'. Revoking 'b' from 'a|b|c' gives 'a|c|'.
        token = Pref.getInstance().getSecureAllowed();
        String newToken = "";
        String tk[] = token.split("\\|");
        for (final String t : tk) {
            if (t.equalsIgnoreCase(code)) {
                continue;
            }
            newToken += t + "|";
        }
        Pref.getInstance().setSecureAllowed(newToken);
    }
}
