/*
 * Settings page for the Photoshop connection, showing explanatory text above an IP address field
 * and a password field. Both values are trimmed and written to Pref by their accept handlers.
 * isAvailable submits the two fields in order, and save resets them.
 */
package app.settings.pages;

import app.core.dialogs.NotificationWindow;
import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;

import java.util.regex.Pattern;

import javafx.scene.layout.VBox;

public class PhotoshopPage extends SettingsPage {

	/**
	 * Matches only a full eight-group hex address, a lone ":" or "::"; for example,
	 * "1:2:3:4:5:6:7:8" matches.
	 */
	private static final Pattern IPV6_PATTERN = Pattern.compile("^(([0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}|:|::)$");

	private PromptField ipField = null;
	private PromptField passwordField = null;
	private PromptField explainField = null;

	public PhotoshopPage() {
		super(2, 10, Messages.getMessage("Settings.option.photoshop"), "cat_photoshop.png");
		this.setColor(Colors.fromRgbInt(ThemeSchemes.CategoryIcons.getColor(7)));
		init();
	}

	@Override
	public void populate(VBox vbRight) {
		addToggleRow(vbRight, null, true, null);
		addField(vbRight, this.explainField);
		addField(vbRight, this.ipField);
		addField(vbRight, this.passwordField);
	}

	@Override
	public boolean isAvailable() {
		// The password field is submitted only if the IP field passes.
		if (!this.ipField.submit()) {
			return false;
		}
		if (!this.passwordField.submit()) {
			return false;
		}
		return true;
	}

	@Override
	public void save() {
		this.ipField.reset();
		this.passwordField.reset();
	}

	@Override
	protected void init() {
		buildExplain();
		buildIpField();
		buildPassword();
	}

	private void buildExplain() {
		explainField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.photoshop_explain"))
				.build();
	}

	private void buildPassword() {
		passwordField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_PASSWORD)
				.setLabel(Messages.getMessage("General.password"))
				.setValue(Pref.getInstance().getPhotoshopPassword())
				.setOnAccept(value -> {
					// Leading and trailing whitespace is removed before the password is stored.
					String cleaned = ((String) value).trim();
					Pref.getInstance().setPhotoshopPassword(cleaned);
				})
				.build();
	}

	private void buildIpField() {
		ipField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXTFIELD)
				.setLabel(Messages.getMessage("General.ip_address"))
				.setValue(Pref.getInstance().getPhotoshopIp())
				.setValidator(value -> {
					// Validation runs on the trimmed text, so surrounding spaces do not prevent a
					// match. Any input that does not match returns 0.
					String cleaned = ((String) value).trim();
					// 901 marks an IPv6 address, which is rejected
					if (IPV6_PATTERN.matcher(cleaned).matches()) {
						return 901;
					}
					return 0;
				})
				.setOnAccept(value -> {
					String cleaned = ((String) value).trim();
					Pref.getInstance().setPhotoshopIp(cleaned);
				})
				.setOnError(error -> {
					// Only code 901 shows a message; any other code passes through without one.
					switch (error) {
						case 901:
							NotificationWindow.showError(MainStage.instance, Messages.getMessage("Photoshop.settings.msg.ipv6_is_not_supported"));
							break;
					}
				})
				.build();
	}
}
