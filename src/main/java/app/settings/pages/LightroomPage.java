/*
 * Settings page for the Lightroom connection, made of a title row with a live toggle and one
 * explanatory text field.
 */
package app.settings.pages;

import app.core.theme.ThemeSchemes;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;

import javafx.scene.layout.VBox;

public class LightroomPage extends SettingsPage {

	private PromptField lightroomField = null;

	public LightroomPage() {
		super(2, 10, Messages.getMessage("Settings.option.lightroom"), "cat_lightroom.png");
		this.setColor(Colors.fromRgbInt(ThemeSchemes.CategoryIcons.getColor(15)));
		init();
	}

	@Override
	public void populate(VBox vbRight) {
		// The toggle starts from the stored preference and acts at once: it stores the new enabled
		// flag in Pref and turns the connector's communication on or off to match.
		addToggleRow(vbRight, value -> {
			Pref.getInstance().setLrEnabled(value);
			LightroomConnector.getInstance().setCommunicationEnabled(value);
		}, Pref.getInstance().isLrEnabled(), null);
		addField(vbRight, this.lightroomField);
	}

	@Override
	protected void init() {
		buildField();
	}

	@Override
	public boolean hasSaveButton() {
		// The Lightroom toggle takes effect at once, so unlike the default there is no Save button.
		return false;
	}

	private void buildField() {
		lightroomField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXT)
				.setLabel(Messages.getMessage("Settings.lightroom.explain"))
				.build();
	}
}
