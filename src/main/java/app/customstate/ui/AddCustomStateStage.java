/*
 * Builds an undecorated dialog where a user defines a custom state by id, display name, default
 * value and value type, and saves it through the ValueManager singleton. The constructor lays out
 * a draggable title bar, the form from buildForm and a cancel/save button bar, then positions
 * itself over MainStage.instance. Save checks the trimmed fields, then either adds a new value to
 * the given folder or, once loadState has switched the stage to edit mode, calls findOrAddValue.
 * The resulting StateDef goes to the CustomStateListener before the stage hides. loadState is
 * meant to run after construction, since it fills fields that the constructor creates.
 */
package app.customstate.ui;

import app.core.dialogs.NotificationWindow;
import app.core.model4.ChoiceItem;
import app.frames.Messages;
import app.main.MainStage;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.util.StageControls;
import app.util.ThreadUtils;

import java.awt.Point;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AddCustomStateStage extends Stage{
	/**
	 * The handlers below are anonymous classes in which this means the handler, so they reach the
	 * stage through self.
	 */
	AddCustomStateStage self = this;
	
	/**
	 * Scene coordinates of the last mouse press on the title bar, kept from the press event for
	 * the drag events that follow.
	 */
	double dragOffsetX=0;
    double dragOffsetY=0;
    
	TextField idField;
	TextField prettyNameField;
	TextField defaultValueField;
	ComboBox<ChoiceItem> valueTypeBox;
	private CheckBox persistentCheck;
	
	/**
	 * False for a new state; only loadState sets it true, which switches Save from a
	 * duplicate-checked add to findOrAddValue and locks the id field.
	 */
	boolean editing = false;
	private StateDef loadedState = null;
	
	public AddCustomStateStage (Object[] array, CustomStateListener listener, String folder) {
		initStyle(StageStyle.UNDECORATED);
		
		StackPane rootNode = new StackPane();
		StageControls.applyBaseStyle(rootNode,this);
		rootNode.getStylesheets().add("frames.css");
		rootNode.getStyleClass().add("baseStage");
		
		BorderPane borderPane = new BorderPane();
				
		HBox bottomButtonBar = StageControls.createButtonBar(
				
				Messages.getMessage("General_cancel"),
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						
						// Cancel only hides the stage and tells the listener; ValueManager is not
						// touched.
						self.hide();
						listener.onCancel();
					}
				},
				Messages.getMessage("General_save"),
				new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						// Outer whitespace is trimmed from all three fields; only id and pretty
						// name are required, so the default value may be empty, and choice is null
						// if no type was picked.
						String id = idField.getText().trim();
						String prettyName = prettyNameField.getText().trim();
						String defaultValue = defaultValueField.getText().trim();
						ChoiceItem choice = valueTypeBox.getValue();
						
						if (id.isEmpty() || prettyName.isEmpty()) {
							NotificationWindow.showError(MainStage.instance,Messages.getMessage("BadCustomState.not_all_fields_supplied"));
							return;
						}
							

						// This runs after trimming, so only inner spaces fail: "  hp  " passes as
						// "hp" while "max hp" is rejected; other whitespace characters are not
						// checked.
						if(id.contains(" ")) {
							NotificationWindow.showError(MainStage.instance,Messages.getMessage("BadCustomState.used_spaces_in_id"));
							return;
						}
						
						StateDef stateDef=null;
						// In edit mode the id field is disabled and holds the loaded id, so no
						// duplicate check is made.
						if(editing) {
							stateDef = ValueManager.getInstance().findOrAddValue(id,prettyName,defaultValue,choice);
						}else {
							// A new id must not already exist in ValueManager; on a clash the
							// dialog stays open with its input intact.
							if (ValueManager.getInstance().containsValue(id)) {
								NotificationWindow.showError(MainStage.instance,Messages.getMessage("BadCustomState.id_already_in_use"));
								return;
							}

							stateDef = ValueManager.getInstance().addValueToFolder(id,prettyName,defaultValue,choice,folder);
						}
						
						// The listener receives the StateDef returned by ValueManager; every
						// failed check above returns early, leaving the stage shown.
						listener.onSave(stateDef);
						
						
						
						self.hide();
					}
				}
				);
		
		BorderPane topPanel = StageControls.createTitleBar(this,Messages.getMessage("AddCustomStateStage.Title"));
		// The title bar serves as the drag handle because the undecorated stage has no system
		// frame.
		makeDraggable(topPanel);
		
		
		borderPane.setBottom(bottomButtonBar);
		borderPane.setTop(topPanel);
		// buildForm creates every input field the save handler reads, so it must run before Save
		// can be pressed.
		borderPane.setLeft(buildForm());
		borderPane.setCenter(buildCenterPane());
		borderPane.setRight(buildRightPane());
		
		
		
		rootNode.getChildren().add(borderPane);
	
		Scene scene = new Scene(rootNode,450,650);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		
		// Every key press reaching this scene handler is consumed; Escape also hides the stage,
		// without calling listener.onCancel.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {
		    @Override
		    public void handle(KeyEvent key) {
		        if (key.getCode() == KeyCode.ESCAPE) {
		        	self.hide();
		        }

		        key.consume();
		    }
		});
		
		// Positions the stage from a 450 by 500 box centered on the main stage, setting X and Y
		// before the stage is shown.
		Point pos = ThreadUtils.getCenteredPosition(MainStage.instance, 450, 500);
		this.setX(pos.x);
		this.setY(pos.y);
		
	}
	/**
	 * The press records where in the scene the bar was grabbed; each drag moves the stage so that
	 * point stays under the cursor, e.g. a press at scene (30,10) and a drag to screen (500,300)
	 * puts the stage at (470,290).
	 */
	public void makeDraggable(BorderPane topPane) {
		  topPane.setOnMousePressed(new EventHandler<MouseEvent>() {
		      @Override
		      public void handle(MouseEvent event) {
		        dragOffsetX = event.getSceneX();
		        dragOffsetY = event.getSceneY();
		      }
		    });

		    topPane.setOnMouseDragged(new EventHandler<MouseEvent>() {
		      @Override
		      public void handle(MouseEvent event) {
		      
			        self.setX(event.getScreenX() - dragOffsetX);
			        self.setY(event.getScreenY() - dragOffsetY);
		      }
		    });
	}
	
	
	private VBox buildForm() {
		VBox mainForm = new VBox();
		BorderPane.setMargin(mainForm,new Insets(20,20,20,20));
		
		HBox idBox = new HBox(10);
		Label idLabel = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_id"));
		idLabel.getStyleClass().add("StandardLabelBold");
		StageControls.setControlWidth(idLabel, 200);
		idField = new TextField();
		
		// editing is still false while the constructor runs this, so the id field starts enabled
		// and loadState disables it later.
		if(editing) {
			idField.setDisable(true);
		}
		
		StageControls.setControlWidth(idField, 200);
		idField.getStyleClass().add("StandardTextfield");
		idBox.getChildren().addAll(idLabel, idField);
		HBox.setMargin(idLabel, new Insets(4,0,0,0));
		VBox.setMargin(idBox, new Insets(10,0,30,0));
		
		Label idLabelExplanation = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_id_explanation"));
		idLabelExplanation.setWrapText(true);
		idLabelExplanation.getStyleClass().add("washedWhiteLabel");
		StageControls.setControlWidth(idLabelExplanation, 410);
		
		HBox prettyNameBox = new HBox(10);
		Label prettyNameLabel = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_pretty_name"));
		prettyNameLabel.getStyleClass().add("StandardLabelBold");
		StageControls.setControlWidth(prettyNameLabel, 200);
		prettyNameField = new TextField();
		StageControls.setControlWidth(prettyNameField, 200);
		prettyNameField.getStyleClass().add("StandardTextfield");
		prettyNameBox.getChildren().addAll(prettyNameLabel, prettyNameField);
		HBox.setMargin(prettyNameLabel, new Insets(4,0,0,0));
		VBox.setMargin(prettyNameBox, new Insets(10,0,30,0));
		
		Label prettyNameExplanation = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_pretty_name_explanation"));
		prettyNameExplanation.setWrapText(true);
		prettyNameExplanation.getStyleClass().add("washedWhiteLabel");
		StageControls.setControlWidth(prettyNameExplanation, 410);
		
		HBox defaultValueBox = new HBox(10);
		Label defaultValueLabel = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_default_value"));
		defaultValueLabel.getStyleClass().add("StandardLabelBold");
		StageControls.setControlWidth(defaultValueLabel, 200);
		defaultValueField = new TextField();
		StageControls.setControlWidth(defaultValueField, 200);
		defaultValueField.getStyleClass().add("StandardTextfield");
		defaultValueBox.getChildren().addAll(defaultValueLabel, defaultValueField);
		HBox.setMargin(defaultValueLabel, new Insets(4,0,0,0));
		VBox.setMargin(defaultValueBox, new Insets(10,0,30,0));
		
		Label defaultValueExplanation = new Label(Messages.getMessage("AddCustomStateStage.label_custom_state_default_value_explanation"));
		defaultValueExplanation.setWrapText(true);
		defaultValueExplanation.getStyleClass().add("washedWhiteLabel");
		StageControls.setControlWidth(defaultValueExplanation, 410);
		
		Label valueTypeExplanation = new Label(Messages.getMessage("AddValueStage.label_value_type_explanation"));
		valueTypeExplanation.setWrapText(true);
		valueTypeExplanation.getStyleClass().add("washedWhiteLabel");
		StageControls.setControlWidth(valueTypeExplanation, 410);
		
		// This local HBox shadows the valueTypeBox field; the combo box itself is reached through
		// this.valueTypeBox.
		HBox valueTypeBox = new HBox(10);
		Label valueTypeLabel = new Label(Messages.getMessage("AddValueStage.label_value_type"));
		valueTypeLabel.getStyleClass().add("StandardLabelBold");
		StageControls.setControlWidth(valueTypeLabel, 200);
		this.valueTypeBox = new ComboBox<>();
		// Each option pairs a number with a localized label; nothing is selected by default, so
		// getValue stays null until the user or loadState picks one.
		this.valueTypeBox.getItems().add(new ChoiceItem(-1,Messages.getMessage("Global.freeform")));
		this.valueTypeBox.getItems().add(new ChoiceItem(0,Messages.getMessage("Global.text")));
		this.valueTypeBox.getItems().add(new ChoiceItem(1,Messages.getMessage("Global.number")));
		this.valueTypeBox.getItems().add(new ChoiceItem(3,Messages.getMessage("Global.time")));
		StageControls.setControlWidth(this.valueTypeBox, 200);
		this.valueTypeBox.getStyleClass().add("StandardComboBox");
		valueTypeBox.getChildren().addAll(valueTypeLabel, this.valueTypeBox);
		HBox.setMargin(valueTypeLabel, new Insets(4,0,0,0));
		VBox.setMargin(valueTypeBox, new Insets(10,0,30,0));
		
		// created and styled, but not placed in the form
		persistentCheck = new CheckBox(Messages.getMessage("AddValueStage.label_value_is_persistent"));
		StageControls.setControlWidth(persistentCheck, 410);
		persistentCheck.getStyleClass().add("StandardLabel");
		persistentCheck.setWrapText(true);
		VBox.setMargin(persistentCheck, new Insets(30,0,0,0));
		
		// Explanation labels sit above the row they describe, and the rows stack top to bottom in
		// this order.
		mainForm.getChildren().addAll(idLabelExplanation,idBox,prettyNameExplanation,prettyNameBox,defaultValueExplanation,defaultValueBox,valueTypeExplanation,valueTypeBox);
		
		return mainForm;
		

	}
	
	/**
	 * The center and right panes are empty VBoxes that only fill their BorderPane slots.
	 */
	private VBox buildCenterPane() {
		VBox centerPanel = new VBox(10);
		return centerPanel;	
	}
	
	private VBox buildRightPane() {
		VBox rightPanel = new VBox(10);
		return rightPanel;	
	}
	
	// switches the stage to edit mode and fills the fields from an existing state
	public void loadState(StateDef state) {
		editing=true;
		
		loadedState=state;
		
		// The null checks cover a call made before the fields exist; after construction every
		// field is set, so all four branches run.
		if(idField!=null) {
			idField.setText(state.getStateId());
			
			idField.setDisable(true);
			
			
		}
		
		if(prettyNameField!=null) {
			prettyNameField.setText(state.getPrettyName());
		}
		
		if(defaultValueField!=null) {
			defaultValueField.setText(state.getDefaultValue());
		}
		
		if(valueTypeBox!=null) {
			
			// Selects the ChoiceItem that state.toTypeOption returns.
			valueTypeBox.setValue(state.toTypeOption());
		}

	}
}
