/*
 * Downloads one asset into a fixed temporary file and installs it, showing progress in a small
 * undecorated dialog. The download task is created and started on its own thread while the dialog
 * content is built, so it runs from construction on, whether or not the dialog is shown. After the
 * download, the task picks the install path from the URL's suffix. Every path ends by hiding the
 * dialog through closeDialog, which posts the hide to the FX thread.
 */
package app.assets;

import app.core.controls.AppPaths;
import app.core.dialogs.NotificationWindow;
import app.core.log.Logger;
import app.frames.Messages;
import app.frames.MovableStage;
import app.main.MainStage;
import app.pageexport.ui.PageImportStage;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.StageStyle;

public class AssetInstallDialog extends MovableStage {
	
	private AssetInstallDialog dialog = this;
	
	/**
	 * Total byte count for progress; the constructor always replaces this default with the
	 * caller's size.
	 */
	long downloadSize = 100000;
	String assetUrl;
	String assetName;
	String assetId;
	private Task<Integer> installTask;
	private double dialogWidth = 500.0;
	private double dialogHeight = 150.0;
	Label statusLabel;
	
	public AssetInstallDialog(String url, String name, long size, String assetId) {
		super();
		// Keeps the JavaFX runtime running when its last window closes, and the setting stays in
		// effect after this dialog is gone.
		Platform.setImplicitExit(false);
		this.downloadSize = size;
		this.assetUrl = url;
		this.assetName = name;
		this.assetId = assetId;
		initStyle(StageStyle.UNDECORATED);
		StackPane root = new StackPane();
		StageControls.applyBaseStyle(root, this);
		BorderPane mainPane = new BorderPane();
		BorderPane titleBar = StageControls.createTitleBar(this, 
				Messages.getMessage("Assets.lbl_downloading_and_installing") + " '" + name + "'...");
		makeDraggable(titleBar);
		mainPane.setTop(titleBar);
		mainPane.setCenter(createContent());
		root.getChildren().add(mainPane);
		Scene scene = new Scene(root, dialogWidth, dialogHeight);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		Point pos = ThreadUtils.getCenteredPosition(MainStage.instance, dialogWidth, dialogHeight);
		setX(pos.x);
		setY(pos.y);
	}
	
	private Node createContent() {
		VBox content = new VBox();
		installTask = createTask();
		ProgressBar progressBar = new ProgressBar();
		progressBar.progressProperty().unbind();
		progressBar.progressProperty().bind(installTask.progressProperty());
		progressBar.setPrefWidth(480);
		progressBar.setMinWidth(480);
		progressBar.setMaxWidth(480);
		progressBar.setPrefHeight(50);
		content.getChildren().add(progressBar);
		VBox.setMargin(progressBar, new Insets(10, 10, 10, 10));
		installTask.messageProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> o, String oldVal, final String text) {
				System.out.println("Download output: " + text);
			}
		});
		// This non-daemon thread starts before statusLabel is assigned. The task touches
		// statusLabel only inside Platform.runLater, and that cannot run until this FX-thread
		// construction returns.
		Thread t = new Thread(installTask);
		t.start();
		statusLabel = new Label(Messages.getMessage("Assets.lbl_downloading_update"));
		statusLabel.setPrefWidth(480);
		statusLabel.setMinWidth(480);
		statusLabel.setMaxWidth(480);
		statusLabel.setStyle("-fx-text-fill: white");
		VBox.setMargin(statusLabel, new Insets(10, 10, 10, 10));
		content.getChildren().add(statusLabel);
		return content;
	}
	
	/**
	 * Can be called from the download thread, because the hide is posted to the FX thread.
	 */
	final void closeDialog() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				dialog.hide();
			}
		});
	}
	
	private Task<Integer> createTask() {
		return new Task<>() {
			@Override
			protected Integer call() {
				// Fixed name in the base folder, so each download overwrites the previous
				// temporary file.
				File downloadFile = new File(AppPaths.getBaseFolder() + File.separator + "asset.tmp");
				Logger.getInstance().logInfo("Asset Gallery", "Downloading '" + assetUrl + "' to temporary file '" + downloadFile.getAbsolutePath() + "'");
				Logger.getInstance().logInfo("Asset Gallery", "Download size: '" + downloadSize + "'");
				try (BufferedInputStream in = new BufferedInputStream(new URL(assetUrl).openStream());
				     FileOutputStream fileOutputStream = new FileOutputStream(downloadFile)) {
				    byte dataBuffer[] = new byte[1024];
				    long downloaded = 0;
				    int bytesRead;
				    while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
				        fileOutputStream.write(dataBuffer, 0, bytesRead);
				        downloaded += bytesRead;
				        // Progress is bytes so far over downloadSize. With a size of 2048, the
				        // first full 1024-byte read reports 0.5. A read may return fewer than 1024
				        // bytes.
				        updateProgress(downloaded, downloadSize);
				    }
				} catch (IOException ioe) {
					Logger.getInstance().logError("Asset Gallery", "Could not download file: " + ioe.getLocalizedMessage());
					NotificationWindow.showError(MainStage.instance, "Could not download asset. Please try again. " +
							"For more information, check the log file.");
					closeDialog();
					return 0;
				} catch (Exception ioe) {
					Logger.getInstance().logError("Asset Gallery", "Could not download file (2): " + ioe.getLocalizedMessage());
					NotificationWindow.showError(MainStage.instance, "Could not download asset. Please try again. " +
							"For more information, check the log file.");
					closeDialog();
					return 0;
				}
				
				// The label belongs to the scene, so its text is changed on the FX thread.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						statusLabel.setText("Installing asset '" + assetName + "'...");
					}
				});
				
				Logger.getInstance().logInfo("Asset Gallery", "Installing asset " + assetName + " (url=" + assetUrl + ")");
				
				// The suffix is checked after trim, so a URL ending "pack.tpi " still matches. The
				// temporary file is deleted after a .tpi install and in the final branch. It is
				// kept for .tpz, because the import stage receives it.
				if (assetUrl.trim().endsWith(".tpi")) {
					ThreadUtils.installAsset(downloadFile);
					// clean up
					if (downloadFile.exists())
						downloadFile.delete();
					closeDialog();
				} else if (assetUrl.trim().endsWith(".tpz")) {
					importPage(downloadFile, assetId);
				} else {
					// A .tpp URL lands here without an error message; any other unmatched suffix
					// shows the broken-link error. Both cases delete the file and close the
					// dialog.
					if (!assetUrl.trim().endsWith(".tpp"))
						NotificationWindow.showError(MainStage.instance, "Unfortunately, the link is broken and could not be installed...");
					// clean up
					if (downloadFile.exists())
						downloadFile.delete();
					closeDialog();
				}
				return 0;
			}
		};
	}
	
	/**
	 * Creates the page import stage on the FX thread, places it with a 1000 by 600 size inside the
	 * main stage's bounds, makes the main stage its owner and shows it. closeDialog then posts a
	 * further runLater, so the hide comes after the show.
	 */
	protected void importPage(File file, String assetid) {
		Logger.getInstance().logInfo("Asset Gallery", "Triggering import page functionality. " + 
				"(file=" + file + ") (assetid=" + assetid + ")");
		Platform.runLater(() -> {
			PageImportStage importStage = new PageImportStage(file, assetid);
			Point pos = ThreadUtils.getCenteredInBounds(1000, 600, MainStage.instance.getX(), 
					MainStage.instance.getY(), MainStage.instance.getWidth(), 
					MainStage.instance.getHeight());
			importStage.setX(pos.x);
			importStage.setY(pos.y);
			importStage.initOwner(MainStage.instance);
			importStage.show();
			closeDialog();
		});
	}

}
