/*
 * Shows an undecorated, draggable window in which the user builds a key press action from an
 * ordered list of key codes and a duration in milliseconds. Keys arrive either from clicks on the
 * on-screen key buttons or from keys pressed while the scene has focus. Each of these routes
 * appends to the shared keyCodes list, rejects duplicates with a notice, and then calls
 * updateKeyDisplay to redraw the chosen combination. The handler classes in this package read and
 * write the frame's package-private fields directly. Confirming either builds a new action or,
 * after loadAction, rewrites the loaded one, and then hides the window.
 */
package app.keypress.frame;

import app.action.input.KeyPressAction;
import app.core.actions.Action2;
import app.core.dialogs.NotificationWindow;
import app.frames.Messages;
import app.util.DesktopUtils;
import app.util.StageControls;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * An inframe for creating key press actions.
 */

public class AddKeyPressActionFrame2 
extends Stage
implements KeyListener
{

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}	
	
	/**
	 * Same object as this; ConfirmHandler hides the window through it.
	 */
	AddKeyPressActionFrame2 self = this;

	/**
	 * Owner handed to ConfirmHandler, which passes the finished action to it.
	 */
	private Stage parentStage;

	/* Panes and Containers */
	FlowPane keyFlow;

	/* Control Variables */
	Label noKeysLabel;
	/**
	 * Holds the duration as text; it is parsed only on confirm, so bad input is caught there and
	 * not while typing.
	 */
	TextField durationField;

	/* Tracking Variables */
	BorderPane layout;
	/**
	 * Scene coordinates of the last mouse press on the layout. MousePressHandler writes them and
	 * MouseDragHandler subtracts them, so the window keeps the same point under the pointer.
	 */
	double dragOffsetX = 0;
	double dragOffsetY = 0;
	Stage stage = this;
	/**
	 * Seeds durationField, and loadAction replaces it with the loaded duration; ConfirmHandler
	 * reads the field text, not this value.
	 */
	private int durationMs = 100; // Defaults to 100 milliseconds. 
	/**
	 * Ordered selection with no repeats, because every adding path checks contains first;
	 * loadAction swaps in a fresh copy and ClearButtonHandler empties it.
	 */
	ArrayList<Integer> keyCodes;
	/**
	 * Set together with action by loadAction; while true, ConfirmHandler casts action to
	 * KeyPressAction and rewrites it instead of creating a new one.
	 */
	boolean editing = false;
	Action2 action = null;
	/**
	 * Stays -1 unless the constructor finds an Integer as the last added object; it is only passed
	 * to ButtonEditorFrame.handleAction for new actions.
	 */
	int insertIndex = -1;

	//Constructor. Sets up all the UI
	public AddKeyPressActionFrame2(Stage parentStage, Object[] addedObjects)
	{

		this.parentStage = parentStage;

		keyCodes = new ArrayList<Integer>();
		initStyle(StageStyle.UNDECORATED);
		StackPane pane = new StackPane();
		StageControls.applyBaseStyle(pane, this);
		pane.getStylesheets().add("frames.css");
		pane.getStyleClass().add("baseStage");

		// The last object, if it is an Integer, is the insert position.
		if (addedObjects != null && addedObjects.length > 0 && addedObjects[addedObjects.length - 1] instanceof Integer) {
			// For example {someNode, 3} gives 3, while a null array, an empty array or a
			// non-Integer last element leaves -1.
			insertIndex = (Integer) addedObjects[addedObjects.length - 1];
		}

		layout = new BorderPane();

		// The confirm bar's handler gets parentStage so the result can go to a ButtonEditorFrame
		// or FlowEditorStage owner.
		layout.setBottom(StageControls.createCancelAddBar(this, new ConfirmHandler(this, parentStage)));
		layout.setTop(StageControls.createTitleBar(this, Messages.getMessage("AddKeyPressActionFrame.Title")));
		// All visible content sits in the left slot. buildContentPane assigns keyFlow and
		// durationField, so it must run before updateKeyDisplay or loadAction touch them.
		layout.setLeft(buildContentPane());				// Explaining text Flow
		layout.setCenter(createLeftBox());				// <empty>
		layout.setRight(createRightBox());				// <empty>
		pane.getChildren().add(layout);
		// The window is 800 wide and 700 tall, or 720 tall on Mac.
		int height = 700;
		if(DesktopUtils.isMac()){
			height = 720;
		}
		Scene scene = new Scene(pane, 800, height);
		scene.setFill(Color.valueOf("#1e1e1e"));
		setScene(scene);
		setupDragging(layout);
		
		// Records physical key presses as codes; KeyPressedHandler consumes each event it handles.
		scene.setOnKeyPressed(new KeyPressedHandler(this));

		scene.setOnMousePressed((event) -> {
			if(!durationField.equals(event.getSource())){
				if(layout != null){
					layout.requestFocus();
				}
			}
		});
		
		layout.requestFocus();
	}

	//Listener that allows the inframe to be dragged from anywhere.
	public void setupDragging(BorderPane panel)
	{

		// Both handlers share the frame's dragOffset fields: the press stores the grab point and
		// each drag event places the stage relative to it.
		panel.setOnMousePressed(new MousePressHandler(this));
		panel.setOnMouseDragged(new MouseDragHandler(this));
	}



	/**
	 * Builds explanatory text on top, the selected-keys strip with Clear and the duration input in
	 * the middle, and a scrollable grid of every available key at the bottom.
	 */
	private BorderPane buildContentPane()
	{
		BorderPane borderPane = new BorderPane();

		Label infoText = new Label(Messages.getMessage("KeyPress.msg_full_explanation"));
		infoText.getStyleClass().add("KeyPressInfoText");

		infoText.setPrefWidth(800);
		infoText.setMaxWidth(800);
		infoText.setMinWidth(800);
		infoText.setWrapText(true);

		borderPane.setTop(infoText);

		//Main Contents of PAGE
		VBox contentPanel = new VBox(20);
		contentPanel.setPrefWidth(800);
		contentPanel.setMaxWidth(800);
		contentPanel.setMinWidth(800);
		// Fixed 720 by 100 strip, indented 40 so it sits evenly inside the 800-wide panel;
		// updateKeyDisplay refills it.
		keyFlow = new FlowPane();
		keyFlow.setAlignment(Pos.CENTER);
		keyFlow.setVgap(10);
		keyFlow.setPrefHeight(100);
		keyFlow.setMaxHeight(100);
		keyFlow.setMinHeight(100);
		keyFlow.setPrefWidth(720);
		keyFlow.setMaxWidth(720);
		keyFlow.setMinWidth(720);
		keyFlow.setPrefWrapLength(720);
		contentPanel.getChildren().add(keyFlow);
		VBox.setMargin(keyFlow, new Insets(0,0,0,40));
		noKeysLabel = new Label(Messages.getMessage("KeyPress.msg_no_keys_selected"));
		// Placeholder shown until the first key is added; updateKeyDisplay removes it and only
		// ClearButtonHandler puts it back.
		keyFlow.getChildren().add(noKeysLabel);

		HBox clearBox = new HBox();

		Button clearButton = new Button("Clear");
		clearButton.getStyleClass().add("StandardInframeButton");
		clearButton.setOnAction(new ClearButtonHandler(this));
		clearBox.getChildren().add(clearButton);
		HBox.setMargin(clearButton, new Insets(10,10,10,10));

		contentPanel.getChildren().add(clearBox);

		HBox durationPane = new HBox(10);
		Label msLabel1 = new Label(Messages.getMessage("KeyPress.duration"));
		msLabel1.getStyleClass().add("StandardLabel");
		durationPane.getChildren().add(msLabel1); // Duration:

		durationField = new TextField();
		durationField.getStyleClass().add("StandardTextfield");
		durationField.setPrefWidth(50);
		durationField.setMaxWidth(50);
		durationField.setText(durationMs + "");

		durationPane.getChildren().add(durationField); // 100
		Label msLabel2 = new Label("ms");
		msLabel2.getStyleClass().add("StandardLabel");
		durationPane.getChildren().add(msLabel2); // ms 

		VBox.setMargin(durationPane, new Insets(10,10,10,10));

		contentPanel.getChildren().add(durationPane);

		borderPane.setCenter(contentPanel);

		FlowPane keyPane = new FlowPane(Orientation.HORIZONTAL, 10, 10);
		keyPane.getStyleClass().add("KeyPressButtonContainer");
		keyPane.setMaxWidth(1000);
		keyPane.setPrefWidth(1000);


		// Add each available key as a button.
		for (Integer integer : getAvailableKeys()) {

			// Buttons follow the order of getAvailableKeys. Each label starts as AWT's text for
			// the code, and is then overridden for the four keypad arrows and for code 768.
			String keyName = KeyEvent.getKeyText(integer);
			
			switch (integer) {
				case KeyEvent.VK_KP_UP:			keyName = "Up (keypad)";		break;
				case KeyEvent.VK_KP_DOWN:		keyName = "Down (keypad)";		break;
				case KeyEvent.VK_KP_LEFT:		keyName = "Left (keypad)";		break;
				case KeyEvent.VK_KP_RIGHT:		keyName = "Right (keypad)";		break;
			}

			if (integer == 768) {
				keyName = "Cmd";
			}

			// A key whose text contains "windows" in any letter case is left out of the grid
			// unless running on Windows.
			if (keyName.toLowerCase().contains("windows")) {
				if (!DesktopUtils.isWindows()) {
					continue;
				}
			}

			Button button = new Button(keyName);
			button.getStyleClass().add("KeyboardButtonSelectable");
			// Each button carries its own code, so a click adds exactly that code.
			button.setOnAction(new KeyButtonHandler(this, integer));
			keyPane.getChildren().add(button);
		}

		// The scroll pane stretches the key grid to the pane's width and scrolls it vertically
		// within a height of 310.
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.setContent(keyPane);
		scrollPane.setFitToWidth(true);
		scrollPane.setFitToHeight(false);
		scrollPane.setMaxWidth(800);
		scrollPane.setPrefWidth(800);
		scrollPane.setMaxHeight(310);
		scrollPane.setPrefHeight(310);
		
		borderPane.setBottom(scrollPane);

		return borderPane;
	}

	/**
	 * Redraws keyFlow from keyCodes with a "+" label between neighbours, so three codes yield
	 * button, +, button, +, button, which is five children. These buttons get no handler and only
	 * display. An empty list leaves the strip blank, without noKeysLabel.
	 */
	protected void updateKeyDisplay() {

		keyFlow.getChildren().clear();

		boolean first = true;
		for (Integer integer : keyCodes) {

			if (!first) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keyFlow.getChildren().add(plus);
			}

			first = false;
			
			String keyName = KeyEvent.getKeyText(integer);

			// Uses the same label overrides as the key grid, with 768 folded into the switch.
			switch (integer) {
				case KeyEvent.VK_KP_UP:			keyName = "Up (keypad)";	break;
				case KeyEvent.VK_KP_DOWN:		keyName = "Down (keypad)";break;
				case KeyEvent.VK_KP_LEFT:		keyName = "Left (keypad)";break;
				case KeyEvent.VK_KP_RIGHT:		keyName = "Right (keypad)";break;
				case 768: 						keyName = "Cmd"; 			break;
			}
			
			Button button = new Button(keyName);
			button.getStyleClass().add("KeyboardButtonSelectable");
			keyFlow.getChildren().add(button);
		}

	}

	/**
	 * Empty boxes filling the centre and right slots of the layout.
	 */
	private VBox createLeftBox() 
	{
		VBox box = new VBox(10);

		return box;
	}

	private VBox createRightBox()
	{
		VBox box = new VBox(10);

		return box;
	}

	
	/**
	 * Returns a fresh list on each call, in the order the key grid shows them. On Mac the list
	 * gains VK_META and drops F21 to F24.
	 */
	private ArrayList<Integer> getAvailableKeys() {

		ArrayList<Integer> keys = new ArrayList<Integer>();

		// The letters
		keys.add(KeyEvent.VK_A);
		keys.add(KeyEvent.VK_B);
		keys.add(KeyEvent.VK_C);
		keys.add(KeyEvent.VK_D);
		keys.add(KeyEvent.VK_E);
		keys.add(KeyEvent.VK_F);
		keys.add(KeyEvent.VK_G);
		keys.add(KeyEvent.VK_H);
		keys.add(KeyEvent.VK_I);
		keys.add(KeyEvent.VK_J);
		keys.add(KeyEvent.VK_K);
		keys.add(KeyEvent.VK_L);
		keys.add(KeyEvent.VK_M);
		keys.add(KeyEvent.VK_N);
		keys.add(KeyEvent.VK_O);
		keys.add(KeyEvent.VK_P);
		keys.add(KeyEvent.VK_Q);
		keys.add(KeyEvent.VK_R);
		keys.add(KeyEvent.VK_S);
		keys.add(KeyEvent.VK_T);
		keys.add(KeyEvent.VK_U);
		keys.add(KeyEvent.VK_V);
		keys.add(KeyEvent.VK_W);
		keys.add(KeyEvent.VK_X);
		keys.add(KeyEvent.VK_Y);
		keys.add(KeyEvent.VK_Z);
		
		// Numbers
		keys.add(KeyEvent.VK_1);
		keys.add(KeyEvent.VK_2);
		keys.add(KeyEvent.VK_3);
		keys.add(KeyEvent.VK_4);
		keys.add(KeyEvent.VK_5);
		keys.add(KeyEvent.VK_6);
		keys.add(KeyEvent.VK_7);
		keys.add(KeyEvent.VK_8);
		keys.add(KeyEvent.VK_9);
		keys.add(KeyEvent.VK_0);

		if (DesktopUtils.isMac()) {
			keys.add(KeyEvent.VK_META);
		}

		keys.add(KeyEvent.VK_CONTROL);
		keys.add(KeyEvent.VK_ALT);
		keys.add(KeyEvent.VK_SHIFT);
		keys.add(KeyEvent.VK_ENTER);
		keys.add(KeyEvent.VK_WINDOWS);
		keys.add(KeyEvent.VK_SPACE);
		
		keys.add(KeyEvent.VK_LEFT);
		keys.add(KeyEvent.VK_RIGHT);
		keys.add(KeyEvent.VK_UP);
		keys.add(KeyEvent.VK_DOWN);

		keys.add(KeyEvent.VK_KP_LEFT);
		keys.add(KeyEvent.VK_KP_RIGHT);
		keys.add(KeyEvent.VK_KP_UP);
		keys.add(KeyEvent.VK_KP_DOWN);
		
		// Function keys
		for(int i = KeyEvent.VK_F1; i <= KeyEvent.VK_F12; i++){
			// VK_F1 through VK_F12 are consecutive AWT codes, so this loop adds twelve keys.
			keys.add(i);
		}
		keys.add(KeyEvent.VK_F13);
		keys.add(KeyEvent.VK_F14);
		keys.add(KeyEvent.VK_F15);
		keys.add(KeyEvent.VK_F16);
		keys.add(KeyEvent.VK_F17);
		keys.add(KeyEvent.VK_F18);
		keys.add(KeyEvent.VK_F19);
		keys.add(KeyEvent.VK_F20);
		if (!DesktopUtils.isMac()) {
			keys.add(KeyEvent.VK_F21);
			keys.add(KeyEvent.VK_F22);
			keys.add(KeyEvent.VK_F23);
			keys.add(KeyEvent.VK_F24);
		}
		
		keys.add(KeyEvent.VK_BACK_SPACE);
		keys.add(KeyEvent.VK_ESCAPE);
		keys.add(KeyEvent.VK_MINUS);
		keys.add(KeyEvent.VK_PLUS);
		keys.add(KeyEvent.VK_TAB);
		keys.add(KeyEvent.VK_OPEN_BRACKET);
		keys.add(KeyEvent.VK_CLOSE_BRACKET);
		keys.add(131);
		keys.add(128);
		keys.add(515);
		keys.add(516);
		keys.add(KeyEvent.VK_QUOTE);
		keys.add(152);
		keys.add(KeyEvent.VK_PERIOD);
		keys.add(KeyEvent.VK_SCROLL_LOCK);
		keys.add(KeyEvent.VK_CAPS_LOCK);
		keys.add(KeyEvent.VK_NUM_LOCK);
		
		keys.add(KeyEvent.VK_PAGE_UP);
		keys.add(KeyEvent.VK_PAGE_DOWN);
		keys.add(KeyEvent.VK_CLEAR);
		keys.add(KeyEvent.VK_PAUSE);
		keys.add(KeyEvent.VK_END);
		keys.add(KeyEvent.VK_HOME);
		keys.add(KeyEvent.VK_DELETE);
		keys.add(KeyEvent.VK_INSERT);
		
		// Numpad
		for(int i = 96; i < 106; i++){
			keys.add(i);
		}
		
		keys.add(KeyEvent.VK_ADD);
		keys.add(KeyEvent.VK_SUBTRACT);
		keys.add(KeyEvent.VK_DIVIDE);
		keys.add(KeyEvent.VK_MULTIPLY);
		keys.add(KeyEvent.VK_DECIMAL);
		
		return keys;
	}

	//react to when a key(s) is actually pressed on the keyboard
	@Override
	public void keyPressed(KeyEvent e)
	{

		//keycode 0: fall back to the extended key code
		if(e.getKeyCode() == 0)
		{
			//returns extended code
			int code = e.getExtendedKeyCode();

			// If the fallback code is zero or below, the press is dropped silently, without the
			// duplicate notice.
			if(code > 0)
			{
				if(!keyCodes.contains(code))
				{
					
					keyCodes.add(code);
					updateKeyDisplay();
				}
				else
				{
					NotificationWindow.showInfo(this, Messages.getMessage("Message.key_already_added_in_keypress"));
				}
			}
		}

		//an actual valid keycode, arrows, function keys, system keys, etc
		else
		{
			// A code already in the list is rejected with a notice rather than added twice.
			if(!(keyCodes.contains(e.getKeyCode())))
			{
				keyCodes.add(e.getKeyCode());
				updateKeyDisplay();
			}

			else
			{
				NotificationWindow.showInfo(this, Messages.getMessage("Message.key_already_added_in_keypress"));
			}
		}	
	}

	//implemented from the KeyListener, not used
	@Override
	public void keyReleased(KeyEvent e) 
	{
	}

	//implemented from the KeyListener, not used
	@Override
	public void keyTyped(KeyEvent e) 
	{
	}

	/**
	 * Switches the frame to edit mode for an existing action, which must be a KeyPressAction or
	 * the cast fails. keyCodes becomes a copy of the list returned by getKeyCodes, so key edits
	 * reach the action only when confirmed.
	 */
	public void loadAction(Action2 tap) {
		action = tap;
		editing = true;

		keyCodes = new ArrayList<Integer>(((KeyPressAction)action).getKeyCodes());
		durationMs = (((KeyPressAction)action).getDuration());
		// The loaded duration must also go into the field, because ConfirmHandler reads the field
		// and not durationMs.
		durationField.setText(durationMs + "");
		// Redraws the strip with the loaded keys, replacing the placeholder label.
		updateKeyDisplay();
		
	}

}
