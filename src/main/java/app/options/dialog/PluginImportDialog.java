package app.options.dialog;

import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.frames.Messages;
import app.frames.MovableStage;
import app.main.MainStage;
import app.plugin.PluginManager;
import app.util.StageControls;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Imports a plugin package (.tpp, a zip holding the plugin folder with its entry.tp): the package is
 * unpacked into the plugins folder and each unpacked plugin folder is loaded. Without a file given,
 * the dialog first asks for one.
 */
public class PluginImportDialog extends MovableStage {

	private File pluginFile;
	private Label statusLabel;

	public PluginImportDialog(Stage owner) {
		this(owner, null);
	}

	public PluginImportDialog(Stage owner, File pluginFile) {
		super();
		this.pluginFile = pluginFile;
		initStyle(StageStyle.UNDECORATED);
		if (owner != null) {
			initOwner(owner);
		}
		StackPane root = new StackPane();
		StageControls.applyBaseStyle(root, this);
		BorderPane mainPane = new BorderPane();
		BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("Plugin.import_plugin_title"));
		makeDraggable(titleBar);
		mainPane.setTop(titleBar);

		VBox content = new VBox(10);
		statusLabel = new Label(describeFile());
		statusLabel.setWrapText(true);
		statusLabel.setStyle("-fx-text-fill: white");
		content.getChildren().add(statusLabel);

		Button chooseButton = new Button("...");
		chooseButton.setOnAction(e -> {
			FileChooser chooser = new FileChooser();
			chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Plugin", "*.tpp"));
			File selected = chooser.showOpenDialog(this);
			if (selected != null) {
				this.pluginFile = selected;
				statusLabel.setText(describeFile());
			}
		});
		Button importButton = new Button(Messages.getMessage("General.import"));
		importButton.setOnAction(e -> importPlugin());
		HBox buttons = new HBox(10, chooseButton, importButton);
		content.getChildren().add(buttons);
		VBox.setMargin(statusLabel, new Insets(10, 10, 0, 10));
		VBox.setMargin(buttons, new Insets(0, 10, 10, 10));
		mainPane.setCenter(content);

		root.getChildren().add(mainPane);
		Scene scene = new Scene(root, 500, 160);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
	}

	private String describeFile() {
		return pluginFile == null ? Messages.getMessage("Plugin.import_select_file") : pluginFile.getName();
	}

	/**
	 * Unpacks the package and loads the plugin folders it brought; the plugin manager closes this
	 * dialog once a plugin has loaded.
	 */
	final void importPlugin() {
		if (pluginFile == null || !pluginFile.exists()) {
			return;
		}
		try {
			for (File folder : unpack(pluginFile, new File(AppPaths.getPluginsFolder()))) {
				PluginManager.getInstance().loadPlugin(folder, null, this);
			}
		} catch (IOException ex) {
			Logger.getInstance().logError("Plugin System", "Could not import plugin " + pluginFile + ": " + ex.getMessage());
			NotificationWindow.showError(MainStage.instance, Messages.getMessage("Plugin.import_failed"));
		}
	}

	/**
	 * Extracts the zip into the target folder and returns the top-level folders it held.
	 */
	static ArrayList<File> unpack(File zipFile, File target) throws IOException {
		ArrayList<File> folders = new ArrayList<>();
		Path base = target.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				Path out = base.resolve(entry.getName()).normalize();
				if (!out.startsWith(base) || out.equals(base)) {
					continue;
				}
				File top = base.resolve(base.relativize(out).getName(0)).toFile();
				if (!folders.contains(top) && (entry.isDirectory() || base.relativize(out).getNameCount() > 1)) {
					folders.add(top);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
				} else {
					Files.createDirectories(out.getParent());
					Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return folders;
	}
}
