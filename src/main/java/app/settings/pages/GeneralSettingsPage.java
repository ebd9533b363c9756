/*
 * Builds the general settings page from thirteen prompt fields: eleven preference inputs and two
 * action buttons. The constructor runs init(), whose create methods read current values from Pref
 * and attach accept, validator and error callbacks. populate() then places the fields under three
 * titles. isAvailable() submits the eleven inputs in a fixed order and save() resets the same
 * eleven, so init() must have run before either is called. The two port validators read each
 * other's field at validation time, which keeps the two ports distinct.
 */
package app.settings.pages;

import static app.settings.ControlType.TYPE_BUTTON;
import static app.settings.ControlType.TYPE_DROPDOWNBOX;
import static app.settings.ControlType.TYPE_SWITCH;
import static app.settings.ControlType.TYPE_TEXTFIELD;

import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.model4.ChoiceItem;
import app.core.pages.PageManager;
import app.core.utilities.Pref;
import app.frames.CleanDataDialog;
import app.frames.Messages;
import app.main.MainStage;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.LocaleUtils;
import app.util.OsUtils;
import app.util.Throttle;

import java.util.ArrayList;
import java.util.Locale;

import javafx.scene.layout.VBox;

/**
 * General settings: ports, language, application behaviour and maintenance actions.
 */
public class GeneralSettingsPage extends SettingsPage {
	/**
	 * Every field below stays null until its create method runs from init(), and the page's other
	 * methods use them without null checks.
	 */
	private PromptField portField = null;
	private PromptField usbPortField = null;
	private PromptField languageField = null;
	private PromptField autoCreateButtonsField = null;
	private PromptField showCountersField = null;
	private PromptField showCodesAsTagsField = null;
	private PromptField autoNavigateField = null;
	private PromptField incomingConnectionField = null;
	private PromptField bootField = null;
	private PromptField firewallCheckField = null;
	private PromptField controlBarLocationField = null;
	/**
	 * The two button fields are only laid out; isAvailable() and save() leave them out.
	 */
	private PromptField cleanDataButton = null;
	private PromptField resetDefaultsButton = null;

	public GeneralSettingsPage() {
		super(2, 0, Messages.getMessage("Settings.option.general"), "cat_general.png");
		init();
	}

	/**
	 * Submits the inputs one by one and returns false at the first whose submit() fails, so the
	 * fields after it are not submitted. For example, a rejected main port value stops the
	 * sequence before the USB port, language and later fields are reached. The method returns true
	 * only when all eleven submit.
	 */
	@Override public boolean isAvailable() {
		if (!portField.submit()) return false;
		if (!usbPortField.submit()) return false;
		if (!languageField.submit()) return false;
		if (!autoCreateButtonsField.submit()) return false;
		if (!showCountersField.submit()) return false;
		if (!showCodesAsTagsField.submit()) return false;
		if (!autoNavigateField.submit()) return false;
		if (!incomingConnectionField.submit()) return false;
		if (!bootField.submit()) return false;
		if (!firewallCheckField.submit()) return false;
		if (!controlBarLocationField.submit()) return false;
		return true;
	}

	/**
	 * Calls reset() on the same eleven inputs that isAvailable() submits, leaving out the two
	 * buttons.
	 */
	@Override public void save() {
		portField.reset();
		usbPortField.reset();
		languageField.reset();
		autoCreateButtonsField.reset();
		showCountersField.reset();
		showCodesAsTagsField.reset();
		autoNavigateField.reset();
		incomingConnectionField.reset();
		bootField.reset();
		firewallCheckField.reset();
		controlBarLocationField.reset();
	}

	/**
	 * Lays out three sections: communication (ports, language, incoming connections), application
	 * options, and the two maintenance buttons. The order here is the on-screen order, which
	 * differs from the submit order.
	 */
	@Override public void populate(VBox root) {
		addTitledToggleRow(root, Messages.getMessage("SettingsFrame.Title_communication_settings"), null, true, null);
		addField(root, portField);
		addField(root, usbPortField);
		addField(root, languageField);
		addField(root, incomingConnectionField);

		addTitle(root, Messages.getMessage("SettingsFrame.Title_tp_application_Settings"));
		addField(root, autoCreateButtonsField);
		addField(root, showCountersField);
		addField(root, showCodesAsTagsField);
		addField(root, autoNavigateField);
		addField(root, bootField);
		addField(root, firewallCheckField);
		addField(root, controlBarLocationField);

		addTitle(root, Messages.getMessage("Settings.title.misc_settings"));
		addField(root, cleanDataButton);
		addField(root, resetDefaultsButton);
	}

	/**
	 * Builds every field before populate() can place it. The port validators look up each other's
	 * field only when they run, so the order of createPortField() and createUsbPortField() does
	 * not matter as long as both finish before any validation.
	 */
	@Override protected void init() {
		createPortField();
		createUsbPortField();
		createLanguageField();
		createAutoCreateButtonsField();
		createShowCountersField();
		createShowCodesAsTagsField();
		createAutoNavigateField();
		createIncomingConnectionField();
		createBootField();
		createFirewallCheckField();
		createResetDefaultsButton();
		createCleanDataButton();
		createControlBarLocationField();

	}

	/**
	 * Dropdown whose choice ids 0 and 1 map to right and left; the accepted id is stored directly
	 * as the control bar location.
	 */
	private void createControlBarLocationField() {
		ArrayList<ChoiceItem> items = new ArrayList<>();
		items.add(new ChoiceItem(0, Messages.getMessage("TextAlignment.right")));
		items.add(new ChoiceItem(1, Messages.getMessage("TextAlignment.left")));
		int current = Pref.getInstance().getSettingsControlbarLocation();
		controlBarLocationField = new PromptFieldBuilder().setType(TYPE_DROPDOWNBOX)
				.setLabel(Messages.getMessage("Settings.title_controlbar_location"))
				.setValue(current).setChoiceItems(items)
				.setOnAccept((Object r) -> {
					Pref.getInstance().setSettingsControlbarLocation((int) r);
				})
				.build();
	}

	/**
	 * Opens the data cleaning dialog over the main stage; the button stores no preference itself.
	 */
	private void createCleanDataButton() {
		cleanDataButton = new PromptFieldBuilder().setType(TYPE_BUTTON)
				.setLabel(Messages.getMessage("SettingsFrame.btn_clean_data")).setColor("#ff8040")
				.setAction(event -> {
					new CleanDataDialog(MainStage.instance).show();
				})
				.build();
	}

	/**
	 * Asks for confirmation first. Only on yes are the settings reset to defaults and
	 * Throttle.restart() called; cancelling leaves everything unchanged.
	 */
	private void createResetDefaultsButton() {
		resetDefaultsButton = new PromptFieldBuilder().setType(TYPE_BUTTON)
				.setLabel(Messages.getMessage("SettingsFrame.btn_reset_to_defaults")).setColor("#bb2222")
				.setAction(e -> {
					if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_reset_settings"))) {
						Pref.getInstance().resetSettings();
						Throttle.restart();
					}
				})
				.build();
	}

	/**
	 * Switch bound to the do-not-check-firewall preference; the accepted value is cast to boolean
	 * and stored.
	 */
	private void createFirewallCheckField() {
		firewallCheckField = new PromptFieldBuilder().setType(TYPE_SWITCH)
				.setLabel(Messages.getMessage("SettingsFrame.Checkbox_dont_do_firewall_check"))
				.setValue(Pref.getInstance().getDoNotCheckFirewall())
				.setOnAccept((Object r) -> {
					Pref.getInstance().setDoNotCheckFirewall((boolean) r);
				})
				.build();
	}

	/**
	 * Builds the startup dropdown from the two stored boot flags and writes both flags back from
	 * the chosen option.
	 */
	private void createBootField() {
		ArrayList<ChoiceItem> bootOptions = new ArrayList<>();
		bootOptions.add(new ChoiceItem(0, Messages.getMessage("Settings.boot.option.no_boot")));
		bootOptions.add(new ChoiceItem(1, Messages.getMessage("Settings.boot.option.boot")));
		bootOptions.add(new ChoiceItem(2, Messages.getMessage("Settings.boot.option.boot_and_minimize")));
		boolean startAtBoot = Pref.getInstance().getStartAtBoot();
		boolean atBootMin = Pref.getInstance().getStartAtBootMinimized();
		// 0 = no boot, 1 = boot, 2 = boot and minimize
		int currentBootOption = atBootMin ? 2 : 0;
		// The minimized flag wins: min=true gives 2 whatever startAtBoot holds. Otherwise
		// startAtBoot=true gives 1 and false gives 0.
		if (currentBootOption == 0) {
			currentBootOption = startAtBoot ? 1 : 0;
		}
		bootField = new PromptFieldBuilder().setType(TYPE_DROPDOWNBOX)
				.setLabel(Messages.getMessage("SettingsFrame.Title_Windows_boot_Settings"))
				.setValue(currentBootOption).setChoiceItems(bootOptions)
				.setOnAccept((Object r) -> {
					// Splits the id back into two flags: 0 gives (false, false), 1 gives (true,
					// false), 2 gives (true, true). The preferences are written before the startup
					// registration call, and an exception from that call is shown as an error
					// notification rather than thrown on.
					int newState = (int) r;
					Pref.getInstance().setStartAtBoot(newState != 0);
					Pref.getInstance().setStartAtBootMinimized(newState == 2);
					try {
						Throttle.setRunAtStartup(newState != 0, newState == 2);
					} catch (Exception e) {
						NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_failed_to_change_startup_Setting"));
					}
				}).setOnError(r -> {})
				.build();
	}

	/**
	 * Two-way choice where 0 rejects and 1 accepts incoming connections; the id is stored as the
	 * handling mode. The error callback is empty.
	 */
	private void createIncomingConnectionField() {
		ArrayList<ChoiceItem> items = new ArrayList<>();
		items.add(new ChoiceItem(0, Messages.getMessage("Settings.incoming_connection_handler_option_reject")));
		items.add(new ChoiceItem(1, Messages.getMessage("Settings.incoming_connection_handler_option_accept")));
		incomingConnectionField = new PromptFieldBuilder().setType(TYPE_DROPDOWNBOX)
				.setLabel(Messages.getMessage("Settings.incoming_connection_handler_title"))
				.setPlaceholder(Messages.getMessage("Settings.incoming_connection_handler_explanation"))
				.setValue(Pref.getInstance().getHandleIncomingConnectionMode()).setChoiceItems(items)
				.setOnAccept((Object r) -> {
					Pref.getInstance().setHandleIncomingConnectionMode((int) r);
				}).setOnError(r -> {
				}).build();
	}

	/**
	 * Switch for automatic back buttons; the accepted value is stored as a boolean.
	 */
	private void createAutoCreateButtonsField() {
		autoCreateButtonsField = new PromptFieldBuilder().setType(TYPE_SWITCH)
				.setPlaceholder(Messages.getMessage("SettingsFrame.Checkbox_auto_create_buttons"))
				.setValue(Pref.getInstance().getAutoCreateBackButtons())
				.setOnAccept((Object accepted) -> Pref.getInstance().setAutoCreateBackButtons((boolean) accepted))
				.build();
	}

	/**
	 * Switch for per-button content counters; the accepted value is stored as a boolean.
	 */
	private void createShowCountersField() {
		showCountersField = new PromptFieldBuilder().setType(TYPE_SWITCH)
				.setPlaceholder(Messages.getMessage("SettingsFrame.Checkbox_show_button_content_counters"))
				.setValue(Pref.getInstance().getShowButtonCounters())
				.setOnAccept((Object r) -> {
					Pref.getInstance().setShowButtonCounters((boolean) r);
				})
				.build();
	}

	/**
	 * Switch for showing codes as tags; the accepted value is stored as a boolean.
	 */
	private void createShowCodesAsTagsField() {
		showCodesAsTagsField = new PromptFieldBuilder().setType(TYPE_SWITCH)
				.setPlaceholder(Messages.getMessage("SettingsFrame.Checkbox_show_codes_as_tags"))
				.setValue(Pref.getInstance().getShowCodesAsTags())
				.setOnAccept((Object r) -> Pref.getInstance().setShowCodesAsTags((boolean) r))
				.build();
	}

	/**
	 * Ids 0 and 1 are offered on every platform and id 2 only when OsUtils.isWindows() is true, so
	 * on other systems a stored 2 has no matching entry in the list.
	 */
	private void createAutoNavigateField() {
		ArrayList<ChoiceItem> items = new ArrayList<>();
		items.add(new ChoiceItem(0, Messages.getMessage("General_off")));
		items.add(new ChoiceItem(1, Messages.getMessage("Navigate.Auto.when_page_editting_edit_only")));
		if (OsUtils.isWindows()) {
			items.add(new ChoiceItem(2, Messages.getMessage("Navigate.Auto.when_page_editting_always")));
		}
		autoNavigateField = new PromptFieldBuilder().setType(TYPE_DROPDOWNBOX)
				.setLabel(Messages.getMessage("Navigate.Auto.when_page_editting_title"))
				.setPlaceholder(Messages.getMessage("Navigate.Auto.when_page_editting_description"))
				.setValue(Pref.getInstance().getVelneTiaWhenEditMode()).setChoiceItems(items)
				.setOnAccept((Object r) -> {
					// Besides storing the id, the accepted mode is passed to PageManager straight
					// away, so the page manager gets it as soon as it is accepted.
					Pref.getInstance().setVelneTiaWhenEditMode((int) r);
					PageManager.getInstance().setMode((int) r);
				})
				.setOnError(code -> {}).build();
	}

	/**
	 * Offers nine fixed display names. The stored language tag is turned into one of them for the
	 * initial selection, and an accepted name is turned back into a Locale.
	 */
	private void createLanguageField() {
		ArrayList<String> items = new ArrayList<>();
		items.add("Deutsch");
		items.add("English");
		items.add("Espanol");
		items.add("Francais");
		items.add("Nederlands");
		items.add("Português");
		items.add("Türkçe");
		items.add("Italiano");
		items.add("Suomalainen");
		String currentLanguage = Pref.getInstance().getLanguage();
		languageField = new PromptFieldBuilder().setType(TYPE_DROPDOWNBOX)
				.setLabel(Messages.getMessage("SettingsFrame.Label_language"))
				.setValue(LocaleUtils.nameForLanguageTag(currentLanguage)).setItems(items)
				.setOnAccept((Object r) -> {
					String selected = (String) r;
					Locale l = LocaleUtils.localeForName(selected);
					String tag = l.toLanguageTag();
					// Tags are compared case-insensitively, so reselecting the current language
					// does nothing. Otherwise the message locale and the stored tag change, and
					// the user is told to restart.
					if (!tag.equalsIgnoreCase(Pref.getInstance().getLanguage())) {
						Messages.defaultLocale = LocaleUtils.localeForName(selected);
						Pref.getInstance().setLanguage(tag);
						NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.please_restart_touch_portal"));
					}
				}).setOnError(r -> {
			})
				.build();

	}

	/**
	 * USB port text field. The validator returns a code: 0 valid, 1 not an integer, 2 outside 1001
	 * to 65535, 3 the one rejected number, 4 equal to the main port field's current value. The
	 * error callback turns codes 1 to 4 into messages and has no case for 0.
	 */
	private void createUsbPortField() {
		usbPortField = new PromptFieldBuilder().setType(TYPE_TEXTFIELD)
				.setLabel(Messages.getMessage("SettingsFrame.Label_Port_usb"))
				.setValue(Pref.getInstance().getPortUsb() + "")
				.setValidator(
						value -> {
							try {
								// Trims before parsing, so " 24000 " parses while "abc" throws and
								// yields 1. The bounds are exclusive: 1000 returns 2 and 1001
								// passes.
								int portnumber = Integer.parseInt(((String) value).trim());
								if (portnumber > 1000 && portnumber < 65536) {
									if (portnumber == 12134) return 3; //cannot use old number
									// The other field's value is checked whether it holds an
									// Integer or a String; for example 24000 against a main port
									// field holding "24000" returns 4.
									Object portTwo = portField.getValue();
									if (portTwo instanceof Integer intVal) {
										if (portnumber == intVal) return 4;
									} else if (portTwo instanceof String stringVal) {
										if (stringVal.equalsIgnoreCase(portnumber + "")) return 4;
									}
									return 0; //valid
								}
								return 2; //port nr not within bounds
							} catch (NumberFormatException e1) {
								return 1; //string is not a number
							}
						}
				)
				.setOnAccept((Object r) -> {
					// Parses again because the accepted value is the raw text. The preference is
					// written and the restart notice shown only when the number differs from the
					// stored one; a parse failure is ignored.
					try {
						String orig = ((String) r).trim();
						int parsed = Integer.parseInt(orig);
						if (Pref.getInstance().getPortUsb() != parsed) {
							Pref.getInstance().setPortUsb(parsed);
							NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.Message_restart_app_after_port_number_change"));
						}
					} catch (NumberFormatException ignored) {
					}
				})
				.setOnError(r -> {
					switch (r) {
						case 1 ->
								NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_is_not_number"));
						case 2 -> NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
						case 3 ->
								NotificationWindow.showError(MainStage.instance, Messages.getMessage("Settings.err.cannot_use_port_as_it_is_old"));
						case 4 -> NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_same"));
					}
				})
				.build();
	}

	private void createPortField() {
		// Main port field with the same codes and messages as the USB field; its duplicate check
		// compares against the USB port field instead.
		portField = new PromptFieldBuilder().setType(TYPE_TEXTFIELD)
				.setLabel(Messages.getMessage("SettingsFrame.Label_Port"))
				.setValue(Pref.getInstance().getPortTwo() + "")
				.setValidator(
						value -> {
							try {
								int portnumber = Integer.parseInt(((String) value).trim());
								if (portnumber > 1000 && portnumber < 65536) {
									if (portnumber == 12134) return 3; //cannot use old number
									Object usbPort = usbPortField.getValue();
									if (usbPort instanceof Integer intVal) {
										if (portnumber == intVal) return 4;
									} else if (usbPort instanceof String stringVal) {
										if (stringVal.equalsIgnoreCase(portnumber + "")) return 4;
									}
									return 0; //valid
								}
								return 2; //port nr not within bounds
							} catch (NumberFormatException e1) {
								return 1; //string is not a number
							}
						}
				)
				.setOnAccept((Object r) -> {
					try {
						String orig = ((String) r).trim();
						int parsed = Integer.parseInt(orig);
						// Writes and notifies only on a change, so submitting the unchanged stored
						// port shows nothing.
						if (parsed != Pref.getInstance().getPortTwo()) {
							Pref.getInstance().setPortTwo(parsed);
							NotificationWindow.showInfo(MainStage.instance, Messages.getMessage("SettingsFrame.Message_restart_app_after_port_number_change"));
						}
					} catch (NumberFormatException ignored) {
					}
				})
				.setOnError(r -> {
					switch (r) {
						case 1 ->
								NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_is_not_number"));
						case 2 -> NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_incorrect"));
						case 3 ->
								NotificationWindow.showError(MainStage.instance, Messages.getMessage("Settings.err.cannot_use_port_as_it_is_old"));
						case 4 -> NotificationWindow.showError(MainStage.instance, Messages.getMessage("SettingsFrame.ErrMessage_portnumber_same"));
					}
				})
				.build();
	}
}
