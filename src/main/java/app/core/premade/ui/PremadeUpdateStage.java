/*
 * Shows a small borderless window that downloads the premade controls data for a release channel,
 * saves it to the premade buttons file and refreshes PremadeControls. Building the layout creates
 * the download Task, binds the progress bar to it and starts it on a new thread, so the download
 * begins as soon as the stage is constructed. The Task writes to a temporary file in the base
 * folder and copies it over only after the whole download succeeds, and success closes the window.
 */
package app.core.premade.ui;

import app.core.controls.AppPaths;
import app.core.log.Logger;
import app.core.premade.PremadeControls;
import app.frames.MovableStage;
import app.main.MainStage;
import app.util.StageControls;
import app.util.ThreadUtils;

import com.google.common.io.Files;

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

public class PremadeUpdateStage extends MovableStage {
	/**
	 * Kept because inside the anonymous Task, this would refer to the task rather than to the
	 * stage.
	 */
	private PremadeUpdateStage self = this;
	private double windowWidth = 500;
	private double windowHeight = 150;
	
	long expectedBytes = 20971520;		// expected download in bytes, about 20 MB
	
	private Task updateTask;
	
	private Label statusLabel;
	private VBox progressBox;

	/**
	 * Selects the download channel: 1 is beta, 2 is alpha, and any other value falls back to
	 * release.
	 */
	int channel = 2;

	/**
	 * Used only in the title bar text.
	 */
	private int version = 1;
	
	public PremadeUpdateStage(int channel) {
		super();
		
		this.channel = channel;

		this.buildLayout();

	}
	
	private void buildLayout() {
		// Tells JavaFX not to exit when its last window closes, so closing this stage does not end
		// the application.
		Platform.setImplicitExit(false);
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane rootStackPane = new StackPane();
		
		StageControls.applyBaseStyle(rootStackPane, this);
		
		BorderPane border = new BorderPane();
		
		BorderPane toolbar = StageControls.createTitleBar(this, "Updating Premade Controls. Version "+version+"...");
		makeDraggable(toolbar);
		border.setTop(toolbar);
		
		border.setCenter(buildProgressView());
		
		rootStackPane.getChildren().add(border);
		
		Scene scene = new Scene(rootStackPane,windowWidth,windowHeight);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		// focus on the same screen as the main window
		Point center = ThreadUtils.centeredPoint(MainStage.instance, windowWidth, windowHeight);
		this.setX(center.x);
		this.setY(center.y);
	}
	
	
	
	private Node buildProgressView() {
		
		progressBox = new VBox();
		
		
		updateTask = createUpdateTask();
		
		ProgressBar progressBar = new ProgressBar();
		progressBar.progressProperty().unbind();
		// The bar follows the updateProgress calls made on the worker thread, which Task delivers
		// on the FX thread.
		progressBar.progressProperty().bind(updateTask.progressProperty());
		progressBar.setPrefWidth(476);
		progressBar.setMinWidth(476);
		progressBar.setMaxWidth(476);
		progressBar.setPrefHeight(20);
		progressBox.getChildren().add(progressBar);
		VBox.setMargin(progressBar, new Insets(10,10,10,10));
		
		updateTask.messageProperty().addListener(new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				System.out.println(newValue);
				
			}
		});
		
		// Started before the status label is added, which is fine because the task touches no UI
		// until it succeeds.
		new Thread(updateTask).start();
		// add the correct styles
		statusLabel = new Label("Update premade controls..."); 
		statusLabel.setPrefWidth(480);
		statusLabel.setMinWidth(480);
		statusLabel.setMaxWidth(480);
		statusLabel.setStyle(
				"-fx-text-fill: white"
				);
		VBox.setMargin(statusLabel, new Insets(10,10,10,10));
	    progressBox.getChildren().add(statusLabel);
		
		return progressBox;
	}
	
	private Task<Integer> createUpdateTask() {

		return new Task<Integer>() {
			@Override protected Integer call() throws Exception {
				Logger.getInstance().logInfo("Premade Controls", "Download update file started");
				long totalFileSize = 0;
				
				// Downloading to a temporary file first means that a broken download never reaches
				// the premade buttons file.
				File file = new File(AppPaths.getBaseFolder() + File.separator + "premadecontrols.tmp");
				Logger.getInstance().logInfo("Premade Controls", "Temporary update file stored in : " + file.getAbsolutePath());
				String url = "https://downloads.example/updates/v2/data/release/controls.json";

				switch (channel) {
					case 1:
						url = "https://downloads.example/updates/v2/data/beta/controls.json";
						break;
					case 2:
						url = "https://downloads.example/updates/v2/data/alpha/controls.json";
						break;
				}
				// Download the file
				try (BufferedInputStream in = new BufferedInputStream(new URL(url).openStream());
					 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
					byte dataBuffer[] = new byte[1024];
					int bytesRead;
					while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
						fileOutputStream.write(dataBuffer, 0, bytesRead);
						totalFileSize += bytesRead;
						// Show download progress		
						updateProgress(totalFileSize, expectedBytes);
					}
				} catch (IOException e) {
					// The error is logged and rethrown, which fails the task; succeeded then never
					// runs, so this code does not close the window.
					Logger.getInstance().logInfo("Premade Controls", "Error downloading file: " + e.getMessage());
					throw e;
				}
				
				// copy the downloaded file to the premade buttons file
				Files.copy(file, AppPaths.getPmcFile("premade_buttons.json"));

				// The refresh comes after the copy so that PremadeControls reloads the new file.
				PremadeControls.getInstance().refresh();
				
				return 0;
			}
			
			// Runs on the FX thread after call returns, so closing the stage here is allowed.
			@Override protected void succeeded() {
				super.succeeded();
				Logger.getInstance().logInfo("Premade Controls", "Update complete");
				self.close();
			}
		};
	}
}
