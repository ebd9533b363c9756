/*
 * Undecorated, draggable stage that shows a fixed message under a simple "Progress" title bar. The
 * constructor assembles a BorderPane whose left box holds the message and whose center and right
 * boxes are empty, on a 500 by 80 scene with a dark fill. The caller shows it and later calls
 * closeWindow.
 */
package app.core.dialogs;

import app.util.StageControls;

import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ProgressWindow extends Stage {
	/**
	 * Self-reference that the drag handlers use to move this stage.
	 */
	ProgressWindow window = this;
	/**
	 * Where the pointer grabbed the title bar, in scene coordinates; written on press and read on
	 * each drag.
	 */
	double dragOffsetX = 0, dragOffsetY = 0;
	private String subtitle = "";
	private String message = "";
	
	/**
	 * parent is not used, so the window is created without an owner.
	 */
	public static ProgressWindow create(Stage parent, String message) {
		return new ProgressWindow(message);
	}
	
	public ProgressWindow(String message)
	{
		this.message = message;
		initStyle(StageStyle.UNDECORATED);
		
		StackPane stackPane = new StackPane();
		StageControls.applyBaseStyle(stackPane, this);
		stackPane.getStylesheets().add("frames.css");
	    stackPane.getStyleClass().add("baseStage");
		
		BorderPane bpane = new BorderPane();
		BorderPane bpaneTitle = StageControls.createSimpleTitleBar("Progress");
		enableDrag(bpaneTitle);
		bpane.setTop(bpaneTitle);
		
		VBox msgBox = createMessageBox();
		bpane.setLeft(msgBox);
		
		VBox centerBox = createCenterBox();
		bpane.setCenter(centerBox);
		
		VBox rightBox = createRightBox();
		bpane.setRight(rightBox);
		
		stackPane.getChildren().add(bpane);
		
	    Scene scene = new Scene(stackPane, 500, 80);
	    scene.setFill(Color.valueOf("#1e1e1e"));
	    
	    setScene(scene);
	}
	
	public void enableDrag(BorderPane bpane) {
        bpane.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                dragOffsetX = mouseEvent.getSceneX();
                dragOffsetY = mouseEvent.getSceneY();
            }
        });
        
        bpane.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override public void handle(MouseEvent mouseEvent) {
                // Keeps the grab point under the cursor: pressing at scene (50, 10) and dragging
                // to screen (800, 400) moves the window to (750, 390).
                window.setX(mouseEvent.getScreenX() - dragOffsetX);
                window.setY(mouseEvent.getScreenY() - dragOffsetY);
            }
        });
	}
	
	private VBox createMessageBox() {
		VBox box = new VBox(20);
		Label messageLabel = new Label(message);
		messageLabel.getStyleClass().add("whiteLabel");
		
		VBox.setMargin(messageLabel, new Insets(10, 10, 10, 10));
		box.getChildren().add(messageLabel);
		return box;
	}
	
	private VBox createCenterBox() {
		return new VBox(10);
	}
	
	private VBox createRightBox() {
		return new VBox(10);
	}
	
	public void closeWindow() {
		close();
	}
}
