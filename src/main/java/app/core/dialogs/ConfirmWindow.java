/*
 * Popup asking a yes/no question, built into PopupFrame's content and button boxes. Each button
 * runs its optional action and then closes the window, so the callback runs while the window is
 * still open.
 */
package app.core.dialogs;

import app.frames.Messages;
import app.frames.PopupFrame;

import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class ConfirmWindow extends PopupFrame {
	
	public ConfirmWindow(Stage parent, String title, String message, Runnable yesAction, Runnable noAction) {
		super(parent, title);
		
		BorderPane bpane = new BorderPane();
		this.getContentBox().getChildren().add(bpane);
		// The label wraps and is capped at 500 pixels wide, so long messages grow downwards
		// instead of widening the popup.
		Label label = new Label(message);
		label.minWidth(300);
		label.setMaxWidth(500);
		label.setPrefHeight(-1);
		label.setMaxHeight(Double.MAX_VALUE);
		label.setWrapText(true);
		
		VBox.setVgrow(label, Priority.ALWAYS);
		
		bpane.setCenter(label);
		BorderPane.setMargin(label, new Insets(0, 0, 0, 10));
		
		Button yesButton = new Button(Messages.getMessage("Global.yes"));
		// A null action is skipped and the window closes either way.
		yesButton.setOnAction(e -> {
			if (yesAction != null) yesAction.run();
			this.close();
		});
		
		Button noButton = new Button(Messages.getMessage("Global.no"));
		noButton.setOnAction(e -> {
			if (noAction != null) noAction.run();
			this.close();
		});
		
		this.getButtonBox().getChildren().addAll(yesButton, noButton);
		this.refreshPosition();
	}
}
