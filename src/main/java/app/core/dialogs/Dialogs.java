/*
 * Static entry points for the app's standard dialogs. Most methods hand their work to
 * Platform.runLater, so callers on any thread can use them and return at once. showError and
 * confirm build and show their dialog directly, so they must be called on the JavaFX thread.
 * Windows that need placement go through ThreadUtils.computePosition relative to
 * MainStage.instance.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.StatusLevel;
import app.main.MainStage;
import app.util.ImageCache;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Dialogs {
	
	/**
	 * Non-blocking popup with the normal status icon, parented to the main stage.
	 */
	public static void showNotification(String title, String message) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				new NotificationWindow(MainStage.instance, title,  message, StatusLevel.NORMAL).show();
			}
		});
	}

	/**
	 * The alert is placed near the main or onboarding stage, then blocks the JavaFX thread until
	 * it is dismissed.
	 */
	public static void showInfo(String msg) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				new InfoAlert(Messages.getMessage("General_msg_info_title"), msg).showCentered();
			}
		});
	}
	
	/**
	 * Builds an undecorated dialog with one OK button, holding a description, an image and a row
	 * of pretext plus hyperlink. The description is fixed at 509 pixels wide, and the position is
	 * computed for a 520 by 300 box; a null position leaves the default placement.
	 */
	public static void showLinkDialog(String title, String desc, Image image, String url, String urltext, String preurltext) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Dialog dlg = new Dialog();
				dlg.initStyle(StageStyle.UNDECORATED);
				dlg.setHeaderText(title);
				
				VBox vbox = new VBox();
				Label description = new Label(desc);
				description.setWrapText(true);
				StageControls.setControlWidth(description, 509);
				
				vbox.getChildren().add(description);
				VBox.setMargin(description, new Insets(20, 20, 20, 20));
				ImageView imageview = new ImageView(image);
				vbox.getChildren().add(imageview);
				VBox.setMargin(imageview, new Insets(20, 20, 20, 20));
				
				// link box
				HBox hLinkBox = new HBox(10);
				Label preUrlLabel = new Label(preurltext);
				hLinkBox.getChildren().add(preUrlLabel);
				HBox.setMargin(preUrlLabel, new Insets(3, 0, 0, 0));
				
				Hyperlink link = new Hyperlink(urltext);
				link.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent arg0) {
						// Clicking the link opens url through ThreadUtils and leaves the dialog
						// open.
						ThreadUtils.openUrl(url);
					}
				});
				hLinkBox.getChildren().add(link);
				vbox.getChildren().add(hLinkBox);
				VBox.setMargin(hLinkBox, new Insets(20, 20, 20, 20));
				
				dlg.getDialogPane().setContent(vbox);
				dlg.getDialogPane().getStylesheets().add("dialogs.css");
				dlg.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
				Stage stage = (Stage) dlg.getDialogPane().getScene().getWindow();
				stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
				
				Point posp = ThreadUtils.computePosition(MainStage.instance, 520, 300);
				if (posp != null) {
					dlg.setX(posp.getX());
					dlg.setY(posp.getY());
				}
				
				dlg.showAndWait();
			}
		});
	}
	
	public static void showErrorNotification(String title, String message) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				new NotificationWindow(MainStage.instance, title, message, StatusLevel.ERROR).show();
			}
		});
	}
	
	/**
	 * Runs synchronously: showAndWait needs the JavaFX thread, and the caller blocks until the
	 * user dismisses the error.
	 */
	public static void showError(String text) {
		Alert alert = new Alert(AlertType.ERROR);
		alert.getDialogPane().getStylesheets().add("dialogs.css");
		alert.initStyle(StageStyle.UNDECORATED);
		alert.setHeaderText(Messages.getMessage("General_msg_error_title"));
		alert.setContentText(text);
		// Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE, so the pane's minimum height follows
		// its preferred height and long text is not cut off.
		alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
		
		alert.showAndWait();
	}
	
	/**
	 * Blocks the calling JavaFX thread and returns true only when the user picks YES.
	 */
	public static boolean confirm(String text) {
		return new ConfirmAlert(text).ask();
	}
	
	/**
	 * Shows an information-style alert and, once it is dismissed, shuts down the JavaFX platform
	 * and ends the JVM with status 1.
	 */
	public static void showFatalError(String text) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				Alert alert = new Alert(AlertType.INFORMATION);
				alert.getDialogPane().getStylesheets().add("dialogs.css");
				alert.initStyle(StageStyle.UNDECORATED);
				alert.setHeaderText(Messages.getMessage("General_msg_info_title"));
				alert.setContentText(text);
				alert.getDialogPane().setMinHeight(Double.NEGATIVE_INFINITY);
				
				Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
				stage.getIcons().add(ImageCache.getInstance().getImage("androidicon.png"));
				
				alert.showAndWait();
				
				Platform.exit();
				System.exit(1);
			}
		});
	}
}
