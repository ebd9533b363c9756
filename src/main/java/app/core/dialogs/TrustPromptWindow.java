/*
 * Popup with three outcomes reported to a TrustListener: trust always, accept once (OK) or decline
 * (No). Each button notifies the listener first and then closes the window.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupFrame;
import app.util.ImageCache;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class TrustPromptWindow extends PopupFrame {
	
	/**
	 * listener must not be null, because every button calls it unconditionally.
	 */
	public TrustPromptWindow(Stage parent, String title, String message, TrustListener listener) {
		super(parent, title, true);
		
		BorderPane bpane = new BorderPane();
		this.getContentBox().getChildren().add(bpane);
		
		ImageView iconView = new ImageView(ImageCache.getInstance().getSizedImage("ic_notif_normal.png", 32, 32));
		bpane.setLeft(iconView);
		
		Label label = new Label(message);
		label.minWidth(300);
		// Text wraps at up to 700 pixels, so long messages grow in height.
		label.setMaxWidth(700);
		label.setWrapText(true);
		
		bpane.setCenter(label);
		BorderPane.setMargin(label, new Insets(0, 0, 0, 20));
		
		Button trustButton = new Button(Messages.getMessage("Plugin.trust_always_message"));
		trustButton.setOnAction(e -> {
			listener.onTrustAlways();
			this.close();
		});
		
		// The OK and No labels are upper-cased here, while the trust label is used as given.
		Button okButton = new Button(Messages.getMessage("General_OK").toUpperCase());
		okButton.setOnAction(e -> {
			listener.onAccept();
			this.close();
		});
		
		Button noButton = new Button(Messages.getMessage("Global.no").toUpperCase());
		noButton.setOnAction(e -> {
			listener.onDecline();
			this.close();
		});
		
		this.getButtonBox().getChildren().addAll(trustButton, okButton, noButton);
		this.refreshPosition();
	}
	
}
