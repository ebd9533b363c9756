/*
 * Builds a settings page for one plugin. The constructor turns each of the plugin's options into a
 * PromptField according to its option type. populate lays out a toggle row, the plugin's settings
 * description parsed line by line, those fields, and a fallback message when neither description
 * nor fields exist. isAvailable submits every field and, only if all pass, asks PluginManager to
 * save settings under this plugin's name. The toggle action from getAction stops or restarts the
 * plugin and reinitializes ActionManager, and isVisible reports whether the plugin is running.
 */
package app.settings.pages;

import app.core.actions.ActionManager;
import app.core.theme.CategoryIcons;
import app.core.ui.ValueChangeListener2;
import app.frames.Messages;
import app.plugin.Plugin;
import app.plugin.PluginManager;
import app.plugin.option.PluginOption;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.Colors;
import app.util.ImageCache;

import java.io.File;
import java.util.ArrayList;

import javafx.scene.image.Image;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class PluginSettingsPage extends SettingsPage {

	private Plugin plugin = null;
	/**
	 * Holds fields in option order. It stays empty for a deleted plugin or one without settings,
	 * which also hides the Save button.
	 */
	private ArrayList<PromptField> fieldList = new ArrayList<PromptField>();

	/**
	 * This constructor leaves plugin null and builds no fields, so methods that call plugin
	 * directly, such as getAction, fail on this instance; populate shows its title without a
	 * switch.
	 */
	public PluginSettingsPage() {
		super(2, 20, Messages.getMessage("Settings.option.lightroom"), "cat_lightroom.png");
		setColor(Colors.parseHex(CategoryIcons.getHexColor(15)));
	}

	public PluginSettingsPage(final Plugin plugin) {
		super(2, 20, plugin.getName(), "cat_lightroom.png");
		this.plugin = plugin;
		setColor(this.plugin.getColor());
		buildFields();
	}

	@Override
	public boolean hasSaveButton() {
		// A Save button is shown whenever the plugin has at least one editable field.
		if (fieldList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public ValueChangeListener2 getAction() {
		// A toggle action exists only for plugins with no dependencies; otherwise null is returned
		// and populate passes null to the toggle row.
		if (plugin.hasNoDependencies()) {
			return val -> {
				// Each toggle flips the state: a running plugin is marked inactive and disabled, a
				// stopped one is marked active and restarted, and ActionManager is reinitialized
				// either way.
				if (plugin.isRunning()) {
					plugin.setActive(false);
					plugin.disable();
					ActionManager.getInstance().initialize();
				} else {
					plugin.setActive(true);
					plugin.restart();
					ActionManager.getInstance().initialize();
				}
			};
		}
		return null;
	}

	@Override
	public boolean isAvailable() {
		boolean accepted = true;
		// Every field is submitted even after one fails, so each field gets its own submit in the
		// same pass.
		for (final PromptField field : fieldList) {
			if (!field.submit()) {
				accepted = false;
			}
		}
		if (accepted) {
			// Settings are saved by plugin name, and only after every field was accepted; any
			// failure returns false without saving.
			ArrayList<String> keylist = new ArrayList<>();
			keylist.add(plugin.getName());
			PluginManager.getInstance().savePluginSettings(keylist);
		} else {
			return false;
		}
		return accepted;
	}

	@Override
	public boolean isVisible() {
		return plugin.isRunning();
	}

	@Override
	public Plugin getPlugin() {
		return plugin;
	}

	@Override
	public Image loadIcon(final int size) {
		// If plugin is null or its Category does not exist, then use the default Category
		// image. Otherwise if the Category is a PNG filename that exists, retrieve its
		// icon from the filesystem and use it. If that doesn't work, provide the generic
		// plugin image.
		if (plugin == null) {
			return ImageCache.getInstance().getIconSnapshot("cat_plugin.png", size, size);
		}
		if (plugin.getFirstCategoryIconPath() == null || plugin.getFirstCategoryIconPath().trim().isEmpty()) {
			return ImageCache.getInstance().getIconSnapshot("cat_plugin.png", size, size);
		}
		// The first category icon path is used only when it names an existing file ending in
		// ".png" is used, tinted white.
		final File iconFile = new File(plugin.getFirstCategoryIconPath());
		final var tint = Color.WHITE;
		// The extension test trims and lowercases, so 'Icon.PNG' qualifies; the file must also
		// exist.
		if (iconFile.exists() == true && plugin.getFirstCategoryIconPath().trim().toLowerCase().endsWith(".png")) {
			return ImageCache.getInstance().getTintedFileIconSnapshot(iconFile, size, size, tint);
		} else {
			return ImageCache.getInstance().getIconSnapshot("cat_plugin.png", size, size);
		}
	}

	@Override
	public void populate(final VBox vbox) {
		// isVisible supplies the toggle's initial state, so the switch reads on while the plugin
		// runs.
		if (plugin != null) addToggleRow(vbox, getAction(), isVisible(), plugin.getVersion());
		else addToggleRow(vbox, null, true, null);
		boolean added = false;
		if (plugin != null && plugin.isDeleted() == false) {
			String help = plugin.getSettingsDescription();
			if (help != null && help.isBlank() == false) {
				added = true;
				// Each non-blank line becomes one element. '#Setup' gives the subtitle 'Setup' and
				// '1. Install' a numbered list item. Anything else, including '1.Install' with no
				// space, becomes plain text.
				String lines[] = help.split("\n");
				for (String line : lines) {
					if (line.isBlank()) {
						continue;
					}
					// A subtitle
					if (line.startsWith("#")) {
						addSubTitle(vbox, line.substring(1).trim());
					} else { // A list item
						if (line.matches("^\\d+\\.\\s.*")) {
							addField(vbox, new PromptFieldBuilder()
									.setType(ControlType.TYPE_TEXT_LIST_ITEM)
									.setLabel(line)
									.build());
						} else {
							// Plain description text.
							addField(vbox, new PromptFieldBuilder()
									.setType(ControlType.TYPE_TEXT)
									.setLabel(line)
									.build());
						}
					}
				}
			}
		}

		// Option fields always follow the description.
		for (final PromptField field : fieldList) {
			addField(vbox, field);
		}

		// The fallback message appears only when no description was shown and no field exists, for
		// example for a deleted plugin.
		if (added == false && fieldList.size() < 1) {
			addField(vbox, new PromptFieldBuilder()
					.setType(ControlType.TYPE_TEXT)
					.setLabel(Messages.getMessage("Settings.plugin.no_settings_message"))
					.build());
		}

	}

	private void buildFields() {
		// A deleted plugin gets no fields, which leaves the page without a Save button.
		if (plugin.isDeleted()) {
			return;
		}

		if (plugin.hasSettings()) {
			for (final PluginOption option : plugin.getSettings()) {
				// Options whose type has no case below produce no field and are skipped.
				switch (option.getType()) {

					case 1 -> {
						// Type 1 is text: a password field when flagged, otherwise a text field
						// that is disabled for read-only options. Both reject input longer than
						// getMaxLength with 900 and store the trimmed value on accept.
						if (option.isPassword()) {
							final PromptField field = new PromptFieldBuilder()
									.setType(ControlType.TYPE_PASSWORD)
									.setLabel(option.getName())
									.setPlaceholder(option.getTooltip() == null ? ""
											: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
									.setValue((String) option.getDefaultValue())
									.setValidator((final Object val) -> {
										// The length is measured before trimming, so trailing
										// spaces count toward the limit.
										if (((String) (val)).length() > option.getMaxLength()) {
											return 900; // "Value is too long."
										}
										return 0;
									})
									.setOnAccept((final Object val) -> {
										option.setDefaultValue(((String) (val)).trim());
									})
									.setOnError(code -> {
										switch (code) {
										}
									})
									.build();
							fieldList.add(field);
						} else {
							final PromptField field = new PromptFieldBuilder()
									.setType(ControlType.TYPE_TEXTFIELD)
									.setLabel(option.getName())
									.setPlaceholder(option.getTooltip() == null ? ""
											: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
									.setEnabled(option.isReadOnly() == false)
									.setValue((String) option.getDefaultValue())
									.setValidator((final Object val) -> {
										if (((String) (val)).length() > option.getMaxLength()) {
											return 900; // "Value is too long."
										}
										return 0;
									})
									.setOnAccept((final Object val) -> {
										option.setDefaultValue(((String) (val)).trim());
									})
									.setOnError(code -> {
										switch (code) {
										}
									})
									.build();
							fieldList.add(field);
						}
					}

					// Type 2 is numeric: a text field whose value must parse as a double within
					// the option's minimum and maximum, inclusive.
					case 2 -> {
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_TEXTFIELD)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setValue((String) option.getDefaultValue())
								.setValidator((final Object obj) -> {
									String val = (String) obj;
									try {
										double db = Double.parseDouble(val);
										// With min 0 and max 10, '10' passes and is written to the
										// option right away, '12' returns 901 and 'abc' returns
										// 900.
										if (db <= option.getMaxValue() && db >= option.getMinValue()) {
											option.setDefaultValue(val);
										} else {
											return 901; // OUT OF RANGE
										}
									} catch (Exception ex) {
										return 900;// NOT A VALID DOUBLE
									}
									return 0;
								})
								.setOnAccept((final Object val) -> {
									// Accept writes the trimmed text again, replacing the raw
									// value the validator stored.
									option.setDefaultValue(((String) val).trim());
								})
								.setOnError(code -> {
									switch (code) {
									}
								})
								.build();
						fieldList.add(field);
					}

					case 7 -> {
						// Type 7 is multiline text with no validator; read-only options disable
						// it.
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_MULTILINE_TEXT)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setEnabled(option.isReadOnly() == false)
								.setValue((String) option.getDefaultValue())
								.setOnAccept((final Object val) -> {
									option.setDefaultValue(((String) val).trim());
								})
								.build();
						fieldList.add(field);
					}

					case 3 -> {
						// Type 3 is a switch. A default of 'on' in any case turns it on and
						// anything else turns it off; accept stores 'on' or 'off'.
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_SWITCH)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setValue(option.getDefaultValue().equalsIgnoreCase("on"))
								.setOnAccept((final Object val) -> {
									option.setDefaultValue(((Boolean) val) ? "on" : "off");
								})
								.build();
						fieldList.add(field);
					}

					case 4 -> {
						// Type 4 is a dropdown over the option's choices and stores the trimmed
						// selection.
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_DROPDOWNBOX)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setValue((String) option.getDefaultValue())
								.setItems(option.getChoices())
								.setOnAccept((final Object val) -> {
									option.setDefaultValue(((String) val).trim());
								})
								.setOnError(code -> {
								})
								.build();
						fieldList.add(field);
					}

					case 5 -> {
						// Types 5 and 6 pick a file or a folder and store the path untrimmed.
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_FILE)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setValue((String) option.getDefaultValue())
								.setOnAccept((final Object val) -> {
									option.setDefaultValue(((String) val));
								})
								.build();
						fieldList.add(field);
					}

					case 6 -> {
						final PromptField field = new PromptFieldBuilder()
								.setType(ControlType.TYPE_FOLDER)
								.setLabel(option.getName())
								.setPlaceholder(option.getTooltip() == null ? ""
										: option.getTooltip().getBody().isBlank() ? "" : option.getTooltip().getBody())
								.setValue((String) option.getDefaultValue())
								.setOnAccept((final Object val) -> {
									option.setDefaultValue(((String) val));
								})
								.build();
						fieldList.add(field);
					}
				}
			}
		}
	}

}
