/*
 * An undecorated, draggable dialog where the user types text for an ObsCpuEvent and confirms. In
 * edit mode, confirming writes the text into editedEvent, clears that event's nodes and calls
 * undo() on the owning frame. Otherwise it creates a new event and hands it, with targetIndex, to
 * the frame's handleDrop. The dialog hides after confirming, and also on Escape.
 */
package app.zenrevel;

import app.core.actions.Action2;
import app.frames.ButtonEditorFrame;
import app.frames.Messages;
import app.obs.conditions.ObsCpuEvent;
import app.util.StageControls;

import java.util.HashSet;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ZenreVelEventStage extends Stage {
	
	/**
	 * Inside the anonymous handlers, this is the handler, so they move the window through self.
	 */
	ZenreVelEventStage self = this;
	/**
	 * Scene coordinates of the mouse press, kept so the window's corner stays at the same offset
	 * from the pointer while dragging.
	 */
	double dragOffsetX = 0;
	double dragOffsetY = 0;
	TextField updateTextField;
	/**
	 * Chooses between updating editedEvent and creating a new event when the user confirms;
	 * editedEvent must then hold an ObsCpuEvent or the cast fails.
	 */
	boolean editMode = false;
	Action2 editedEvent = null;
	/**
	 * Stays -1 when no arguments are passed and is forwarded unchanged to handleDrop.
	 */
	int targetIndex = -1;
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}
	public ZenreVelEventStage(Stage stage, Object[] argumentDeck)
	{

		initStyle(StageStyle.UNDECORATED);
		
		StackPane root1 = new StackPane();
		StageControls.applyBaseStyle(root1, this);
		
		root1.getStylesheets().add("frames.css");
		root1.getStyleClass().add("baseStage");
		
		// The last argument, if any, is the target index
		if (argumentDeck.length > 0)
		{
			// The element is unboxed, so it must be a non-null Integer. For example, an argument
			// array of {"x", 4} gives a targetIndex of 4.
			this.targetIndex = (int) argumentDeck[argumentDeck.length-1];
		}
		
		
		BorderPane root = new BorderPane();
		root.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent event) 
			{
				String newText = updateTextField.getText();
			
				// Only a ButtonEditorFrame owner receives the result; for any other owner,
				// confirming just hides the dialog.
				if (editMode == true)
				{
					((ObsCpuEvent) editedEvent).setText(newText);
					((ObsCpuEvent) editedEvent).clearNodes();
					
					if (stage instanceof ButtonEditorFrame)
					{
						((ButtonEditorFrame) stage).undo();
					}
				}
				else
				{
					ObsCpuEvent newEvent = new ObsCpuEvent();
					newEvent.setText(newText);
						
					if (stage instanceof ButtonEditorFrame)
					{
						((ButtonEditorFrame) stage).handleDrop(newEvent, targetIndex);
					}

				}

			hide();
				
			}}));
		
		
		BorderPane titleBar = StageControls.createTitleBar(this, Messages.getMessage("ZenreVelEventStage.Title"));
		makeDraggable(titleBar);
		root.setTop(titleBar); 
		root.setLeft(buildForm());
		root.setCenter(buildCenterPane());
		root.setRight(buildRightPane());
		
		root1.getChildren().add(root);
		Scene scene = new Scene(root1, 550, 450);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
			public void handle(KeyEvent event) 
			{
				if (event.getCode() == KeyCode.ESCAPE)
				{
					hide();
				}
				// Every key press is consumed, not only Escape, so none of them travel further up.
				event.consume();
			}
		});
	}
	
	public void makeDraggable(BorderPane node) 
	{
	    node.setOnMousePressed(new EventHandler<MouseEvent>() {
	        @Override
	        public void handle(MouseEvent event) {
	        	dragOffsetX = event.getSceneX();
	        	dragOffsetY = event.getSceneY();
	        }
	    });

	    node.setOnMouseDragged(new EventHandler<MouseEvent>() {
	        @Override
	        public void handle(MouseEvent event) 
	        {
	        	// Pressing at scene point (40, 12) and dragging to screen point (500, 300) places
	        	// the window at (460, 288).
	        	self.setX(event.getScreenX() - dragOffsetX);
	        	self.setY(event.getScreenY() - dragOffsetY);
	        }
	    });
	}
	
	private BorderPane buildForm()
	{
		BorderPane form = new BorderPane();
		
		Label explainLabel = new Label(Messages.getMessage("ZenreVelEventStage.Label_explain"));
		explainLabel.setWrapText(true);
		explainLabel.setPrefWidth(500);
		explainLabel.setMaxWidth(500);
		explainLabel.getStyleClass().add("StandardLabel");
		form.setTop(explainLabel);
		
		Label newTextLabel = new Label(Messages.getMessage("ZenreVelEventStage.Label_update_text"));
		newTextLabel.getStyleClass().add("StandardLabel");
		form.setLeft(newTextLabel);
		
		updateTextField = new TextField();
		updateTextField.getStyleClass().add("StandardTextfield");
		updateTextField.setPrefWidth(400);
		updateTextField.setMaxWidth(400);
		form.setRight(updateTextField);
		
		BorderPane.setMargin(explainLabel, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(newTextLabel, new Insets(23, 10, 10, 10));
		BorderPane.setMargin(updateTextField, new Insets(20, 10, 10, 10));
		
		return form;
	}
	
	/**
	 * The centre region gets an empty column with 10-pixel spacing.
	 */
	private VBox buildCenterPane()
	{
		return new VBox(10);
	}
	
	/**
	 * The right region likewise gets an empty column with 10-pixel spacing.
	 */
	private VBox buildRightPane()
	{
		return new VBox(10);
	}
}
