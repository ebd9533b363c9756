/*
 * Settings page that lists backup folders and edits backup preferences through a create button,
 * three switches and a folder picker. Accepting a new folder in the picker moves the existing
 * backups to it. The constructor calls init, which builds every PromptField, and populate later
 * places them, so the fields stay null until init has run. refreshBackupList rebuilds one row per
 * subfolder of the backup folder, with view, restore and delete actions. Size scans and folder
 * moves run on background threads and report back through Platform.runLater, the event bus or log
 * messages.
 */
package app.settings.pages;

import app.core.controls.AppPaths;
import app.core.dialogs.Dialogs;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.settings.ControlType;
import app.settings.PromptField;
import app.settings.PromptFieldBuilder;
import app.settings.events2.RefreshEvent;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.FileUtil;
import app.util.ImageCache;
import app.util.Settings;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Desktop;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;

public class BackupPage extends SettingsPage {

	/**
	 * createBackupButton is reset on save but never submitted in isAvailable, because it has an
	 * action and no accept handler.
	 */
	private PromptField createBackupButton = null;
	/**
	 * explainField is display-only text, so it is neither submitted nor reset.
	 */
	private PromptField explainField = null;
	private PromptField locationField = null;
	private PromptField autoBackupField = null;
	private PromptField excludePluginsField = null;
	private PromptField includeIconPacksField = null;

	/**
	 * A single container that refreshBackupList clears and refills, so the page keeps the same
	 * node across refreshes.
	 */
	private VBox backupList = new VBox(15);

	public BackupPage() {
		super(2, 0, Messages.getMessage("Settings.option.backup"), "cat_backup.png");
		// init must run after super, because the base constructor does not build any fields.
		init();
	}

	@Override
	public boolean isAvailable()  {
		// Fields are submitted in this order, and the first failing one ends the check, so the
		// fields after it are not submitted.
		if (!locationField.submit()) {
			return false;
		}
		if (!autoBackupField.submit()) {
			return false;
		}
		if (!excludePluginsField.submit()) {
			return false;
		}
		if (!includeIconPacksField.submit()) {
			return false;
		}

		return true;
	}

	@Override
	public void save() {
		// explainField is left out here because it holds no editable value.
		createBackupButton.reset();
		locationField.reset();
		autoBackupField.reset();
		excludePluginsField.reset();
		includeIconPacksField.reset();
	}

	@Override
	public void populate(VBox vb) {
		// With a null listener the base class draws only the page title and no switch, so the true
		// flag has no effect.
		addToggleRow(vb, null, true, null);
		addField(vb, createBackupButton);
		addSpacer(vb, 16);
		addField(vb, autoBackupField);
		addField(vb, excludePluginsField);
		addField(vb, includeIconPacksField);
		addField(vb, locationField);
		addTitle(vb, Messages.getMessage("Settings.backups.title_backup_list"));
		addField(vb, explainField);
		// The backup list container is appended last and filled at once.
		addBackupList(vb);
	}

	private void addBackupList(VBox vbRight) {
		vbRight.getChildren().add(backupList);
		VBox.setMargin(backupList, new Insets(24, 0, 0, 30));
		refreshBackupList();
	}

	final void refreshBackupList() {
		// Old rows are cleared first, so calling this again after a create or delete does not
		// duplicate entries.
		this.backupList.getChildren().clear();
		// set to 1 for the auto backup folder, which gets no restore or delete button
		int autoFolder = 0;
		// Plain files in the backup folder are skipped, and each subfolder becomes one row.
		for (File file : new File(AppPaths.getBackupFolder()).listFiles()) {
			if (file.isDirectory()) {
				String name = file.getName();
				// The name is matched ignoring case, so "Auto" or "AUTO" also count as the auto
				// folder and are shown under a fixed display name.
				if (name.equalsIgnoreCase("auto")) {
					name = "Auto Backups";
					autoFolder = 1;
				}

				HBox row = new HBox(15);
				ImageView view = new ImageView(ImageCache.getInstance().getImage("cat_backup.png"));
				row.getChildren().add(view);

				Label lLabel = new Label(name);
				lLabel.setStyle("-fx-text-fill: #ffffff;"
						+ "-fx-padding: 0 0 0 0;"
						+ "-fx-font-family: 'Poppins';"
						+ "-fx-font-size: 14px;");
				StageControls.setControlWidth(lLabel, 200);
				HBox.setMargin(lLabel, new Insets(4, 0, 0, 0));
				row.getChildren().add(lLabel);

				// Shows a reading placeholder until the background size scan below replaces it.
				Label lSize = new Label(Messages.getMessage("Backups.label_reading_indicator"));
				lSize.setStyle("-fx-text-fill: #ffffff;-fx-padding: 0 0 0 0;-fx-font-family: 'Poppins';-fx-font-size: 14px;");
				StageControls.setControlWidth(lSize, 100);
				HBox.setMargin(lSize, new Insets(4, 0, 0, 0));
				row.getChildren().add(lSize);

				// Each row starts its own thread to sum the lengths of all regular files under its
				// folder, so building the list does not wait on disk scans. If the walk throws,
				// the label is set from a size of 0.
				new Thread(new Runnable() {
					@Override
					public void run() {
						long folderSize = 0;
						try {
							folderSize = Files.walk(file.toPath())
									.map(p -> p.toFile())
									.filter(f -> f.isFile())
									.mapToLong(f -> f.length())
									.sum();
						} catch (IOException e) {
							e.printStackTrace();
						}
						long final_folderSize = folderSize;
						// Label text must be changed on the JavaFX thread, so the result is handed
						// back through Platform.runLater.
						Platform.runLater(() -> {
							lSize.setText(FileUtil.formatFileSize(final_folderSize));
						});
					}
				}).start();

				Image image_view = ImageCache.getInstance().getImage("bckup_view.png");
				Button btn = new Button();
				btn.setGraphic(new ImageView(image_view));
				Tooltip tooltip = new Tooltip(Messages.getMessage("SettingsFrame.view_backup"));
				tooltip.setShowDelay(Duration.millis(1));
				tooltip.setStyle("-fx-font-size: 12px;");
				btn.setTooltip(tooltip);
				btn.getStyleClass().add("SettingsButton");
				btn.setOnAction(event -> {
					if (Dialogs.confirm(Messages.getMessage("SettingsFrame.do_you_want_to_open_backup_folder"))) {
						// On Linux the open call is queued on the AWT event thread; on other
						// systems it runs directly inside the JavaFX action handler.
						if (DesktopUtils.isLinux()) {
							EventQueue.invokeLater(() -> {
								try {
									Desktop.getDesktop().open(file);
								} catch (IOException e) {
									e.printStackTrace();
								}
							});
						} else {
							try {
								Desktop.getDesktop().open(file);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				});
				row.getChildren().add(btn);
				// Restore and delete buttons are added only for ordinary backup folders, never for
				// the auto folder.
				if (autoFolder == 0) {
					// This icon is loaded from the classpath on every refresh, unlike the view
					// icon, which comes from ImageCache.
					image_view = new Image(getClass().getResourceAsStream("/resources/bckup_restore.png"));
					Button btn_restore = new Button();
					btn_restore.setGraphic(new ImageView(image_view));
					tooltip = new Tooltip(Messages.getMessage("SettingsFrame.restore_backup"));
					tooltip.setShowDelay(Duration.millis(1));
					tooltip.setStyle("-fx-font-size: 12px;");
					btn_restore.setTooltip(tooltip);
					btn_restore.getStyleClass().add("SettingsButton");
					btn_restore.setOnAction(event -> {
						if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_restore_backup"))) {
							ThreadUtils.runOnScene(MainStage.instance.getScene(), new Runnable() {
								@Override
								public void run() {
									// Restore order matters: plugins and the communication server
									// stop and settings reset before the data folder is deleted,
									// then the backup is copied over it. A copy failure is logged
									// and ends in a fatal dialog that asks for a manual restore.
									File folder = new File(AppPaths.getBaseFolder());
									try {
										Logger.getInstance().logInfo("Auto-Backup", "Stopping plugins...");
										PluginManager.getInstance().stopAllPlugins();
										Logger.getInstance().logInfo("Auto-Backup", "Force close not stopped plugins...");
										PluginManager.getInstance().stopCommunicationServer();

										Settings.getInstance().reset();

										Logger.getInstance().logInfo("Auto-Backup", "Delete current data folder...");
										// If the delete throws, the copy is never attempted and
										// the outer catch shows a retryable error instead of the
										// fatal dialog.
										FileUtils.deleteDirectory(folder);
										Logger.getInstance().logInfo("Auto-Backup", "Restore backup to data folder...");
										try {
											FileUtils.copyDirectory(file, folder);
										} catch (Exception e) {
											Logger.getInstance().logInfo("Auto-Backup", "Restore backup failed: " + e.getMessage());
											Logger.getInstance().logInfo("Auto-Backup", "Restore backup failed: Try to restore the backup manually, more information check https://www.app-vendor.example/faq.php?faqId=restoring-backups");
											Dialogs.showFatalError("Restoring the backup failed and the data folder may be incomplete. Please restore the backup manually, visit our websites FAQ for a guide.");
											return;
										}

										// Even a successful restore ends in the fatal-error
										// dialog, whose message asks the user to restart.
										Dialogs.showFatalError(Messages.getMessage("SettingsFrame.backup_is_restored_tp_will_be_closed_please_restart"));
									} catch (IOException e) {
										Logger.getInstance().logError("Auto-Backup", "Backup failed: " + e.getMessage());
										NotificationWindow.showError(MainStage.instance, "Restoring the backup failed. Please try again. If it fails again, visit our websites FAQ for a guide to restore the backup manually.");
									}
								}
							});
						}
					});
					row.getChildren().add(btn_restore);
					// The icon is scaled to 16 by 16, keeping its aspect ratio, with smooth
					// filtering.
					image_view = new Image(getClass().getResourceAsStream("/resources/bckup_delete.png"), 16, 16, true, true);
					Button btn_delete = new Button();
					btn_delete.setGraphic(new ImageView(image_view));
					tooltip = new Tooltip(Messages.getMessage("SettingsFrame.delete_backup"));
					tooltip.setShowDelay(Duration.millis(1));
					tooltip.setStyle("-fx-font-size: 12px;");
					btn_delete.setTooltip(tooltip);
					btn_delete.getStyleClass().add("SettingsButton");
					btn_delete.setOnAction(event -> {
						if (Dialogs.confirm(Messages.getMessage("SettingsFrame.are_you_sure_to_delete_backup"))) {
							try {
								// On success the whole list is rebuilt, which drops this row. If
								// the delete fails, only an error is logged and the row stays.
								FileUtils.deleteDirectory(file);
								refreshBackupList();
							} catch (IOException e) {
								Logger.getInstance().logError("Icon Pack", "Cannot remove the icon pack from " + file.getAbsolutePath());
							}
						}
					});
					row.getChildren().add(btn_delete);
				}
				// Inserting at index 0 puts each new row on top, so rows appear in the reverse of
				// the order listFiles returned them.
				this.backupList.getChildren().add(0, row);
				VBox.setMargin(row, new Insets(5, 10, 0, 10));
				// Resetting the flag for the next folder means only the auto folder's row loses
				// the restore and delete buttons.
				autoFolder = 0;
			}
		}
	}

	@Override
	protected void init() {
		// This sets only the order in which fields are built; populate decides the order in which
		// they are laid out.
		buildExplain();
		buildCreateButton();
		buildLocationField();
		buildExcludePluginsSwitch();
		buildAutoBackupSwitch();
		buildIncludeIconPacksSwitch();
	}

	private void buildAutoBackupSwitch() {
		// The switch starts from the stored preference, and its accept handler casts the new value
		// to Boolean and stores it back.
		autoBackupField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_SWITCH)
				.setLabel(Messages.getMessage("Settings.Backups.create_auto_backups_title"))
				.setPlaceholder(Messages.getMessage("Settings.Backups.create_auto_backups_desc"))
				.setValue(Pref.getInstance().isBackupsCreateAuto())
				.setOnAccept(value -> {
					Pref.getInstance().setBackupsCreateAuto((Boolean) value);
				})
				.build();
	}

	private void buildExcludePluginsSwitch() {
		// Same pattern as the auto-backup switch, bound to isBackupsIncludePluginFolders and
		// setBackupsIncludePluginFolders.
		excludePluginsField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_SWITCH)
				.setLabel(Messages.getMessage("Settings.Backups.exclude_plugins_folder_title"))
				.setPlaceholder(Messages.getMessage("Settings.Backups.exclude_plugins_folder_desc"))
				.setValue(Pref.getInstance().isBackupsIncludePluginFolders())
				.setOnAccept(value -> {
					Pref.getInstance().setBackupsIncludePluginFolders((Boolean) value);
				})
				.build();
	}

	private void buildIncludeIconPacksSwitch() {
		includeIconPacksField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_SWITCH)
				.setLabel(Messages.getMessage("Settings.Backups.include_iconpacks_folder_title"))
				.setPlaceholder(Messages.getMessage("Settings.Backups.include_iconpacks_folder_desc"))
				.setValue(Pref.getInstance().isBackupsIncludeIconpacksFolders())
				.setOnAccept(value -> {
					Pref.getInstance().setBackupsIncludeIconpacksFolders((Boolean) value);
				})
				.build();
	}

	private void buildCreateButton() {
		// The list is rebuilt right after ThreadUtils.createBackup returns, so the new folder
		// appears only if it exists by then.
		createBackupButton = new PromptFieldBuilder()
				.setType(ControlType.TYPE_BUTTON)
				.setLabel(Messages.getMessage("SettingsStage.button_create_backup"))
				.setColor("#ff8040")
				.setAction(event -> {
					ThreadUtils.createBackup(MainStage.instance);
					refreshBackupList();
				})
				.build();
	}

	private void buildExplain() {
		explainField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_TEXT)
				.setLabel(Messages.getMessage("SettingsFrame.backups_explain"))
				.build();
	}

	private void buildLocationField() {

		// A missing or blank stored location falls back to the default backup folder, both for the
		// value shown and for the change check.
		String location = Pref.getInstance().getBackupFolderLocation();
		if (location == null || location.isBlank()) {
			location = AppPaths.getBackupFolder();
		}
		// The location is captured once, at build time. The accept handler compares against it
		// ignoring case, so a path that differs only in letter case counts as unchanged and
		// nothing happens.
		final String currentLocation = location;

		locationField = new PromptFieldBuilder()
				.setType(ControlType.TYPE_FOLDER)
				.setLabel(Messages.getMessage("SettingsFrame.option.folders.backup_location_explanation_title"))
				.setPlaceholder(Messages.getMessage("SettingsFrame.option.folders.backup_location_explanation_desc"))
				.setValue(location)
				.setOnAccept(value -> {
					if (!currentLocation.equalsIgnoreCase((String) value)) {
						if (Dialogs.confirm(Messages.getMessage("SettingsFrane.options.ask_if_user_is_sure_to_change_backup_locations"))) {
							// The flag is set before the move starts and is cleared by
							// moveBackupFolder when the move finishes or fails.
							Settings.settingsChanged.set(true);

							// The origin is read from Pref again at accept time, with the same
							// fallback, rather than taken from currentLocation.
							String newLocation = Pref.getInstance().getBackupFolderLocation();
							if (newLocation == null || newLocation.isBlank()) {
								newLocation = AppPaths.getBackupFolder();
							}

							this.moveBackupFolder(newLocation, (String) value);


						} else {
							// Declining puts the field back to its original value and posts a
							// partial RefreshEvent.
							this.locationField.setValue(this.locationField.getOriginalValue());
							EventBusHolder.getBus().post(new RefreshEvent(false));
						}
					}
				})
				.build();

	}

	private void moveBackupFolder(final String origin, final String destination) {

		// This check runs on the caller's thread. A blank path logs an error, clears
		// settingsChanged and starts no thread.
		if (origin.isBlank() || destination.isBlank()) {
			Logger.getInstance().logError("Settings", "Failed to move the backup folders, either the origin or the destination folder is empty. ");
			Settings.settingsChanged.set(false);

			return;
		}

		// The copy or move runs on a new thread, so the accept handler returns at once.
		new Thread(() -> {
			File destinationFolder = new File(destination);
			File originFolder = new File(origin);

			// an existing destination keeps its contents; the backups are copied into it and the
			// origin is removed, otherwise the origin is moved to the new path. A destination inside
			// the origin is refused, as the move does, since removing the origin would remove it too.
			if (destinationFolder != null)
				try {
					if (FileUtils.directoryContains(originFolder, destinationFolder)) {
						throw new IOException("Cannot move '" + originFolder.getAbsolutePath() + "' into its own subfolder");
					}
					if (destinationFolder.exists()) {
						FileUtils.copyDirectory(originFolder, destinationFolder);
						FileUtils.deleteDirectory(originFolder);
					} else {
						FileUtils.moveDirectory(originFolder, destinationFolder);
					}

					// The new location is stored only after the files are in place, so Pref keeps
					// pointing at the old folder if the move throws.
					Pref.getInstance().setBackupFolderLocation(destination);

					EventBusHolder.getBus().post(new RefreshEvent(false));

				} catch (IOException e) {
					// On failure, Pref and the event bus are left untouched.
					Logger.getInstance().logError("Settings", "Failed to move the backup folders, error: " + e.getMessage());
					e.printStackTrace();
					Settings.settingsChanged.set(false);
					return;
				}

			// Reached only after a successful move, so the flag is cleared and the done message is
			// logged.
			Settings.settingsChanged.set(false);
			Logger.getInstance().logInfo("Settings", "Moving the backup folder from '" + originFolder.getAbsolutePath() + "' to '" + destinationFolder.getAbsolutePath() + "' is done!");


		}).start();



	}
}
