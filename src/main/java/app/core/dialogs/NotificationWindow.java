/*
 * Popup frame showing a status icon next to a wrapped message, with a single OK button that closes
 * it. The StatusLevel picks the icon. The static helpers construct and show a window in one call
 * without waiting for it.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupFrame;
import app.frames.StatusLevel;
import app.util.ImageCache;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class NotificationWindow extends PopupFrame {
	
	public NotificationWindow(Stage parent, String title, String message, StatusLevel level) {
		super(parent, title);
		
		BorderPane bpane = new BorderPane();
		this.getContentBox().getChildren().add(bpane);
		
		// WARNING and ERROR get their own icons; NORMAL, any other level and null fall back to the
		// normal icon.
		String iconName = "ic_notif_normal.png";
		if (level == StatusLevel.WARNING) {
			iconName = "ic_notif_warning.png";
		} else if (level == StatusLevel.ERROR) {
			iconName = "ic_notif_alert.png";
		}
		
		ImageView iconView = new ImageView(ImageCache.getInstance().getSizedImage(iconName, 32, 32));
		bpane.setLeft(iconView);
		
		// Capped at 500 pixels wide with wrapping, so long messages add lines rather than width.
		Label label = new Label(message);
		label.minWidth(300);
		label.setMaxWidth(500);
		label.setWrapText(true);
		
		bpane.setCenter(label);
		BorderPane.setMargin(label, new Insets(0, 0, 0, 20));
		
		Button okButton = new Button(Messages.getMessage("General_OK"));
		okButton.setOnAction(e -> {
			this.close();
		});
		this.getButtonBox().getChildren().addAll(okButton);
		this.refreshPosition();
	}
	
	public static void showMessage(Stage parent, String title, String message, StatusLevel level) {
		NotificationWindow w = new NotificationWindow(parent, title, message, level);
		w.show();
	}
	
	public static void showInfo(Stage parent, String message) {
		NotificationWindow w = new NotificationWindow(parent, Messages.getMessage("General_msg_info_title"), message, StatusLevel.NORMAL);
		w.show();
	}
	
	/**
	 * Uses the error title but passes StatusLevel.NORMAL, so the normal icon is shown. showInfo,
	 * showError and showSuccess all pass NORMAL, and only showMessage can select the warning or
	 * error icon.
	 */
	public static void showError(Stage parent, String message) {
		NotificationWindow w = new NotificationWindow(parent, Messages.getMessage("General_msg_error_title"), message, StatusLevel.NORMAL);
		w.show();
	}
	
	public static void showSuccess(Stage parent, String message) {
		NotificationWindow w = new NotificationWindow(parent, Messages.getMessage("General_msg_info_title"), message, StatusLevel.NORMAL);
		w.show();
	}
}
