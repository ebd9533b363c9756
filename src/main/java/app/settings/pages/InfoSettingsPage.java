/*
 * Builds a read-only information page: an explanation text, a block of runtime and installation
 * details, an update check button, a fixed list of version history links and the credits. The
 * constructor runs init() to create the three prompt fields. populate() adds those fields together
 * with rows built directly from JavaFX labels. hasSaveButton() returns false because nothing here
 * edits settings.
 */
package app.settings.pages;

import static app.settings.ControlType.TYPE_BUTTON;
import static app.settings.ControlType.TYPE_TEXT;

import app.core.MainJavaFXApp;
import app.core.controls.AppPaths;
import app.core.dialogs.InfoAlert;
import app.core.updater2.UpdateCheckThread;
import app.core.updater2.UpdateManager;
import app.frames.Messages;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.util.RuntimeState;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class InfoSettingsPage extends SettingsPage {

	/**
	 * Each of these is set by init() and stays null until then.
	 */
	private PromptField infoExplainText = null;
	private PromptField creditsText = null;
	private PromptField checkUpdateButton = null;

	public InfoSettingsPage() {
		super(2, 0, Messages.getMessage("Settings.option.info"), "cat_info.png");
		init();
	}

	/**
	 * Each press starts a new UpdateCheckThread; its callback receives whether an update exists, a
	 * message and the criteria.
	 */
	private void createCheckUpdateButton() {
		checkUpdateButton = new PromptFieldBuilder().setType(TYPE_BUTTON)
				.setLabel(Messages.getMessage("SettingsStage.button_label_check_for_update"))
				.setColor("#ff8040")
				.setAction(event -> {
					UpdateCheckThread t = new UpdateCheckThread((hasUpdate, msg, criteria) -> {
						// When an update exists, the main update notification gets the message and
						// criteria, then an alert asks the user to check the criteria; otherwise
						// an alert says no update is available. Both alerts go through
						// Platform.runLater, so they are created on the JavaFX application thread
						// whatever thread runs the callback.
						if (hasUpdate) {
							UpdateManager.getInstance().showMainUpdateNotification(msg, criteria);
							Platform.runLater(() -> new InfoAlert("Update", Messages.getMessage("SettingsStage.msg_update_available_check_criteria")).showCentered());
						} else {
							Platform.runLater(() -> new InfoAlert("Update", Messages.getMessage("SettingsStage.msg_update_not_available")).showCentered());
						}
					});
					t.start();
				})
				.build();
	}

	private void createCreditsText() {
		creditsText = new PromptFieldBuilder().setType(TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.credits_explain")).build();
	}

	/**
	 * Nothing on this page changes settings, so it has no Save button.
	 */
	@Override public boolean hasSaveButton() {
		return false;
	}

	/**
	 * Must run before populate(), which reads all three fields.
	 */
	@Override protected void init() {
		createInfoText();
		createCreditsText();
		createCheckUpdateButton();
	}

	/**
	 * On-screen order: toggle row, explanation, system details, update button, version history,
	 * credits text, a 30-pixel spacer and seven credit rows.
	 */
	@Override public void populate(VBox root) {
		addToggleRow(root, null, true, null);
		addField(root, infoExplainText);
		addSystemInfo(root);
		addField(root, checkUpdateButton);
		addTitle(root, Messages.getMessage("SettingsFrame.version_history_button"));
		addSubTitle(root, "Version 4.3");
		// Each link pairs a display label with an identifier. In these entries build N maps to
		// suffix N-1 and the first release has no suffix, e.g. "4.3 build 3" gives "4-3-2" and
		// "4.3" gives "4-3". New releases are added here by hand, newest first.
		addLink(root, "4.3 build 3", "4-3-2");
		addLink(root, "4.3 build 2", "4-3-1");
		addLink(root, "4.3", "4-3");
		addSubTitle(root, "Version 4.2");
		addLink(root, "4.2", "4-2");
		addSubTitle(root, "Version 4.1");
		addLink(root, "4.1 build 3", "4-1-2");
		addLink(root, "4.1 build 2", "4-1-1");
		addLink(root, "4.1", "4-1");
		addSubTitle(root, "Version 4.0");
		addLink(root, "4.0 build 4", "4-0-3");
		addLink(root, "4.0 build 3", "4-0-2");
		addLink(root, "4.0 build 2", "4-0-1");
		addLink(root, "4.0", "4-0");
		addSubTitle(root, "Version 3.1");
		addLink(root, "3.1 build 12", "3-1-11");
		addLink(root, "3.1 build 11", "3-1-10");
		addLink(root, "3.1 build 10", "3-1-9");
		addLink(root, "3.1 build 9", "3-1-8");
		addLink(root, "3.1 build 8", "3-1-7");
		addLink(root, "3.1 build 7", "3-1-6");
		addLink(root, "3.1 build 6", "3-1-5");
		addLink(root, "3.1 build 5", "3-1-4");
		addLink(root, "3.1 build 4", "3-1-3");
		addLink(root, "3.1 build 3", "3-1-2");
		addLink(root, "3.1 build 2", "3-1-1");
		addLink(root, "3.1", "3-1");
		addSubTitle(root, "Version 3.0");
		addLink(root, "3.0 build 12", "3-0-11");
		addLink(root, "3.0 build 11", "3-0-10");
		addLink(root, "3.0 build 10", "3-0-9");
		addLink(root, "3.0 build 9", "3-0-8");
		addLink(root, "3.0 build 8", "3-0-7");
		addLink(root, "3.0 build 7", "3-0-6");
		addLink(root, "3.0 build 6", "3-0-5");
		addLink(root, "3.0 build 5", "3-0-4");
		addLink(root, "3.0 build 4", "3-0-3");
		addLink(root, "3.0 build 3", "3-0-2");
		addLink(root, "3.0 build 2", "3-0-1");
		addLink(root, "3.0", "3-0");
		addTitle(root, Messages.getMessage("Settings.option.credits"));
		addField(root, creditsText);
		HBox spacer = new HBox();
		spacer.setMinHeight(30);
		root.getChildren().add(spacer);

		addCreditRow(root, Messages.getMessage("credits.thank_you_all_title"), Messages.getMessage("credits.thank_you_all_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_mods_title"), Messages.getMessage("credits.thank_you_mods_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_plugindevs_title"), Messages.getMessage("credits.thank_you_plugindevs_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_translators_title"), Messages.getMessage("credits.thank_you_translators_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_creator_title"), Messages.getMessage("credits.thank_you_creator_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_influencer_title"), Messages.getMessage("credits.thank_you_influencer_msg"));
		addCreditRow(root, Messages.getMessage("credits.thank_you_users_title"), Messages.getMessage("credits.thank_you_users_msg"));
	}

	/**
	 * Two-column row. A grey caption at least 200 pixels wide keeps the values lined up, and the
	 * white value label wraps within 650 pixels. The row is indented 30 pixels and spaced 12
	 * pixels from the one above.
	 */
	private void addInfoRow(VBox parent, String label, String value) {
		HBox row = new HBox();
		Label l = new Label(label);
		l.setStyle("-fx-text-fill: #aaaaaa;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-font-family: 'Poppins';" +
				"-fx-font-size: 14px;");
		l.setMinWidth(200);
		row.getChildren().add(l);
		l = new Label(value);
		l.setStyle("-fx-text-fill: #ffffff;" +
				"-fx-padding: 0 0 0 16;" +
				"-fx-font-family: 'Poppins';" +
				"-fx-font-size: 14px;");
		l.setWrapText(true);
		l.setMaxWidth(650);
		row.getChildren().add(l);
		parent.getChildren().add(row);
		VBox.setMargin(row, new Insets(12, 0, 0, 30));
	}

	/**
	 * Adds a 30-pixel gap, then one row per detail. The custom-build flag appends " (Custom
	 * Build)" to the version string, and the two background sizes are turned into text by string
	 * concatenation.
	 */
	private void addSystemInfo(VBox root) {
		HBox spacer = new HBox();
		spacer.setMinHeight(30);
		root.getChildren().add(spacer);
		String appVersion = MainJavaFXApp.appVersion.getVersionString();
		if (MainJavaFXApp.customBuild) {
			appVersion = appVersion + " (Custom Build)";
		}
		addInfoRow(root, Messages.getMessage("Info.label_desktop_version"), appVersion);
		addInfoRow(root, Messages.getMessage("Info.label_java_version"), RuntimeState.getInstance().getJavaVersion());
		addInfoRow(root, Messages.getMessage("Info.label_java_location"), RuntimeState.getInstance().getJavaLocation());
		addInfoRow(root, Messages.getMessage("Info.label_javaw_firewall_entry"), RuntimeState.getInstance().getExecutablePath());
		addInfoRow(root, Messages.getMessage("Info.label_data_folder"), AppPaths.getBaseFolder());
		addInfoRow(root, Messages.getMessage("Info.label_last_device_background_width"), RuntimeState.getInstance().getDeviceBackgroundWidth() + "");
		addInfoRow(root, Messages.getMessage("Info.label_last_device_background_height"), RuntimeState.getInstance().getDeviceBackgroundHeight() + "");
	}

	private void createInfoText() {
		infoExplainText = new PromptFieldBuilder().setType(TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.info_explain")).build();
	}

	/**
	 * Same layout as addInfoRow(), except that the value wraps at 450 pixels instead of 650.
	 */
	private void addCreditRow(VBox parent, String label, String value) {
		HBox row = new HBox();
		Label l = new Label(label);
		l.setStyle("-fx-text-fill: #aaaaaa;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-font-family: 'Poppins';" +
				"-fx-font-size: 14px;");
		l.setMinWidth(200);
		row.getChildren().add(l);
		l = new Label(value);
		l.setStyle("-fx-text-fill: #ffffff;" +
				"-fx-padding: 0 0 0 16;" +
				"-fx-font-family: 'Poppins';" +
				"-fx-font-size: 14px;");
		l.setWrapText(true);
		l.setMaxWidth(450);
		row.getChildren().add(l);
		parent.getChildren().add(row);
		VBox.setMargin(row, new Insets(12, 0, 0, 30));
	}
}
