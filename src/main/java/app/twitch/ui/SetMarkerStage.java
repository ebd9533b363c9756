/*
 * Shows an undecorated, draggable dialog that asks for a marker description and turns it into a
 * TwitchSetMarker action for the window that owns it. The description field starts with a default
 * text from Messages, and an empty or whitespace-only entry falls back to that same text. The
 * confirm handler passes the marker to a ButtonEditorFrame together with a parent id taken from
 * the constructor arguments, or to a FlowEditorStage without one. Escape only hides the dialog.
 */
package app.twitch.ui;

import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.twitch.action.TwitchSetMarker;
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

public class SetMarkerStage extends Stage
{
	/**
	 * Filled with 0, 1, 4 and 5 by the static block when the class loads.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	
	/**
	 * Lets the anonymous handlers refer to this stage, since inside them "this" is the handler
	 * object.
	 */
	SetMarkerStage self = this;
	private Stage owner;
	
	/**
	 * Cursor position within the scene at mouse press, subtracted from the screen position while
	 * dragging so the window does not jump.
	 */
	double dragOffsetX = 0;
	double dragOffsetY = 0;
	
	Stage draggedStage = this;
	TextField descriptionField;
	
	int parentId = -1;
	
	static 
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public SetMarkerStage(Stage owner, Object[] args)
	{
		this.owner = owner;
		this.initStyle(StageStyle.UNDECORATED);
		
		StackPane rootPane = new StackPane();
		StageControls.applyBaseStyle(rootPane, this);
		
		rootPane.getStylesheets().add("frames.css");
		rootPane.getStyleClass().add("baseStage");
		
		// With any arguments, the last one becomes the parent id and must be an Integer, or the
		// cast throws; with none, parentId stays -1.
		if(args.length > 0)
		{
			parentId = (int) args[args.length -1];
		}
		
		BorderPane contentPane = new BorderPane();
		contentPane.setBottom(StageControls.createCancelAddBar(self, new EventHandler<ActionEvent>()
		{
			@Override
			public void handle(ActionEvent arg0) 
			{
				String description = "";
				// Null or whitespace-only text falls back to the default description; any other
				// text is kept untrimmed.
				if(descriptionField.getText() == null || descriptionField.getText().trim().isEmpty())
				{
					description = Messages.getMessage("AddTwitchSetMarkerStage.Default_description");
				}				
				else
				{
					description = descriptionField.getText();
				}
				
				TwitchSetMarker marker = new TwitchSetMarker();
				marker.setMarkerDescription(description);
				
				// An owner of any other type gets no marker, and the dialog closes either way.
				if(owner instanceof ButtonEditorFrame)
				{
					((ButtonEditorFrame)owner).handleAction(marker, parentId);
				}
				else if(owner instanceof FlowEditorStage)
				{
					((FlowEditorStage)owner).addAction(marker);
				}
				
				self.close();
			}
		}));
		contentPane.setTop(StageControls.createTitleBar(self, Messages.getMessage("AddTwitchSetMarkerStage.Title")));
		
		contentPane.setLeft(buildDescriptionPane());
		contentPane.setCenter(buildInputPane());
		contentPane.setRight(buildButtonPane());
			
		rootPane.getChildren().add(contentPane);
		
		Scene scene = new Scene(rootPane, 600, 200);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);
		    
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() 
		{
			@Override
			public void handle(KeyEvent e) 
			{
				// Escape hides the stage rather than closing it, and every key press is consumed,
				// not only Escape.
				if(e.getCode()==KeyCode.ESCAPE)
				{				
					self.hide();
				}
				e.consume();
			}
		});
		
		setupDragging(contentPane);
	}
	
	public void setupDragging(BorderPane contentPane)
	{
		contentPane.setOnMousePressed(new EventHandler<MouseEvent>() 
		{
			public void handle(MouseEvent mouseEvent) 
			{
				dragOffsetX = mouseEvent.getSceneX();
				dragOffsetY = mouseEvent.getSceneY();
			}
		});

		contentPane.setOnMouseDragged(new EventHandler<MouseEvent>() 
		{
			public void handle(MouseEvent mouseEvent) 
			{
				// Screen position minus the press offset keeps the grabbed point under the cursor,
				// e.g. pressing at scene (50,10) and dragging to screen (450,310) moves the stage
				// to (400,300).
				draggedStage.setX(mouseEvent.getScreenX() - dragOffsetX);
				draggedStage.setY(mouseEvent.getScreenY() - dragOffsetY);
			}
		});
	}
	
	private VBox buildDescriptionPane()
	{
		VBox labelBox = new VBox(20);
	
		Label descriptionLabel = new Label(Messages.getMessage("AddTwitchSetMarkerStage.Label_description"));
		descriptionLabel.getStyleClass().add("StandardLabel");
		labelBox.getChildren().add(descriptionLabel);

		VBox.setMargin(descriptionLabel, new Insets(32,10,0,25));
		
		return labelBox;
	}
	
	private VBox buildInputPane()
	{
		VBox inputBox = new VBox(10);
		// Assigns descriptionField, which the confirm handler reads; that handler is created
		// earlier in the constructor but only runs after this field is set.
		descriptionField = new TextField();
		descriptionField.getStyleClass().add("StandardTextfield");
		inputBox.getChildren().add(descriptionField);
		VBox.setMargin(descriptionField, new Insets(30,10,0,0));
		descriptionField.setText(Messages.getMessage("AddTwitchSetMarkerStage.Default_description"));
		
		return inputBox;
	}
	
	private VBox buildButtonPane()
	{
		// An empty box that fills the right side of the layout.
		return new VBox(10);
	}
}
