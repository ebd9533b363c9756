/*
 * Builds an undecorated, draggable JavaFX window for a mouse click: the user picks a mouse method,
 * a click type, a hold duration and a screen location. Add either creates a new MouseClickAction
 * or, after loadAction has been called, overwrites the loaded one. The constructor registers the
 * window on the shared event bus, builds the controls through buildLayout and then fills both
 * combo boxes; loadAction relies on those controls, so it must run after construction. Pressing M
 * fills x and y either from AWT at once or, for the low-level method, through a bus request
 * answered in the subscriber method. Add and Escape both unregister from the bus before hiding.
 */
package app.keypress.frame;

import app.core.actions.Action2;
import app.core.dialogs.NotificationWindow;
import app.frames.ButtonEditorFrame;
import app.frames.FlowEditorStage;
import app.frames.Messages;
import app.frames.MovableStage;
import app.action.input.MouseClickAction;
import app.actions.mouse.messages.MouseLocationRequest;
import app.actions.mouse.messages.MouseLocationMessage;
import app.util.DesktopUtils;
import app.util.EventBusHolder;
import app.util.StageControls;

import com.google.common.eventbus.Subscribe;

import java.awt.Point;
import java.util.HashSet;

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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Add mouse click action window, simple mouse click parameters definition.
 */
public class MouseClickActionStage extends MovableStage {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Holds one of the four localized labels from populateClickTypes; the Add handler maps the
	 * chosen label back to a button code by case-insensitive comparison with the same messages.
	 */
	ComboBox<String> clickTypeBox;

	private ComboBox<String> mouseMethodBox;

	/**
	 * Starts at 100 from populateClickTypes; a non-numeric entry is not rejected, so the action
	 * keeps 100.
	 */
	TextField durationField;

	TextField xField;

	TextField yField;

	private Label pointerHint;

	/**
	 * When ticked, x and y may be left blank or non-numeric; its state is also stored on the
	 * action through setUseCurrentPosition.
	 */
	CheckBox useMousePosition;

	/**
	 * Set only by loadAction; decides whether Add mutates the loaded action or builds a new one.
	 */
	boolean editing = false;

	/**
	 * Only ever cast to MouseClickAction, so anything given to loadAction must be one.
	 */
	Action2 action = null;

	// 1 = default mouse method, 2 = low-level mouse method
	int mouseMethod = 1;

	/**
	 * Passed to ButtonEditorFrame.handleAction for new actions; stays -1 when the constructor gets
	 * no data.
	 */
	int actionIndex = -1;


	public MouseClickActionStage(final Stage stage, final Object[] data) {
		// Registering first lets MouseLocationMessage events reach the fields while the window is
		// open; each close path unregisters again.
		EventBusHolder.getBus().register(this);
		this.initStyle(StageStyle.UNDECORATED);

		StackPane wrapper = new StackPane();
		StageControls.applyBaseStyle(wrapper, this);
		wrapper.getStylesheets().add("frames.css");
		wrapper.getStyleClass().add("baseStage");
		if (data != null && data.length > 0) {
			// The last element must be an Integer, otherwise the unboxing cast throws; for example
			// data {obj, 3} gives actionIndex 3.
			this.actionIndex = (int) data[data.length-1];
		}
		BorderPane layout = new BorderPane();

		layout.setBottom(StageControls.createCancelAddBar(this, new EventHandler<ActionEvent>() {

			@Override
			public void handle(final ActionEvent e) {
				// With the current mouse position in use, blank coordinate text passes, but null
				// text is still refused.
				boolean shouldValidate = MouseClickActionStage.this.useMousePosition.isSelected();
				if (MouseClickActionStage.this.clickTypeBox.getValue() == null
						|| MouseClickActionStage.this.clickTypeBox.getValue().isEmpty()
						|| MouseClickActionStage.this.durationField.getText() == null
						|| MouseClickActionStage.this.durationField.getText().trim().isEmpty()
						|| MouseClickActionStage.this.xField.getText() == null
						|| (MouseClickActionStage.this.xField.getText().trim().isEmpty() && !shouldValidate)
						|| MouseClickActionStage.this.yField.getText() == null
						|| (MouseClickActionStage.this.yField.getText().trim().isEmpty() && !shouldValidate)) {

					NotificationWindow.showInfo(MouseClickActionStage.this.asStage(),
							Messages.getMessage("AddMouseClickActionStage.Message_not_selected_all_options"));
					return;
				}

				// Button codes: 1024 left, 2048 middle, 4096 right, 99 left double click
				int clickType = 1024;
				// Any label other than middle, right or double keeps the left code 1024, so these
				// strings must match those added in populateClickTypes.
				if (MouseClickActionStage.this.clickTypeBox.getValue()
						.equalsIgnoreCase(Messages.getMessage("Option.Click_type_middle"))) {
					clickType = 2048;
				} else if (MouseClickActionStage.this.clickTypeBox.getValue()
						.equalsIgnoreCase(Messages.getMessage("Option.Click_type_right"))) {
					clickType = 4096;
				} else if (MouseClickActionStage.this.clickTypeBox.getValue()
						.equalsIgnoreCase(Messages.getMessage("Option.Click_type_left_double"))) {
					clickType = 99;
				}
				// A non-numeric duration keeps 100 without telling the user; a non-numeric coordinate
				// is refused unless the current mouse position is used.
				int duration = 100;
				try {
					// Parsed without trim, so " 200" fails and the duration silently stays 100.
					duration = Integer.parseInt(MouseClickActionStage.this.durationField.getText());
				} catch (NumberFormatException e1) {
					// NOOP
				}
				int x = 0;
				int y = 0;
				try {
					// Example: box ticked and xField holding "abc" means parsing fails, no message
					// appears and x stays 0, so the stored location becomes (0, y).
					x = Integer.parseInt(MouseClickActionStage.this.xField.getText().trim());
				} catch (NumberFormatException e1) {
					if (!shouldValidate) {
						NotificationWindow.showInfo(MouseClickActionStage.this.asStage(),
								Messages.getMessage("AddMouseClickActionStage.Message_not_selected_all_options"));
						return;
					}
				}
				try {
					y = Integer.parseInt(MouseClickActionStage.this.yField.getText().trim());
				} catch (NumberFormatException e1) {
					if (!shouldValidate) {
						NotificationWindow.showInfo(MouseClickActionStage.this.asStage(),
								Messages.getMessage("AddMouseClickActionStage.Message_not_selected_all_options"));
						return;
					}
				}
				// In edit mode the loaded object itself is changed, so the owner sees the new
				// values through its own reference; clearNodes is called only after every setter.
				if (MouseClickActionStage.this.editing) {
					((MouseClickAction) MouseClickActionStage.this.action).setButton(clickType);
					((MouseClickAction) MouseClickActionStage.this.action).setHoldDuration(duration);
					((MouseClickAction) MouseClickActionStage.this.action).setLocation(new Point(x, y));
					((MouseClickAction) MouseClickActionStage.this.action)
							.setUseCurrentPosition(MouseClickActionStage.this.useMousePosition.isSelected());
					((MouseClickAction) MouseClickActionStage.this.action)
							.setMethod(MouseClickActionStage.this.mouseMethod);
					((MouseClickAction) MouseClickActionStage.this.action).clearNodes();

					// The owner is notified by type: ButtonEditorFrame gets undo, FlowEditorStage
					// gets refresh; any other owner gets no call, though the action is still
					// changed.
					if (stage instanceof ButtonEditorFrame) {
						((ButtonEditorFrame) stage).undo();
					} else if (stage instanceof FlowEditorStage) {
						((FlowEditorStage) stage).refresh();
					}
				} else {
					// A new action gets the same five values but no clearNodes call, and goes to
					// the owner with actionIndex or is appended to the flow.
					MouseClickAction action = new MouseClickAction();
					action.setButton(clickType);
					action.setHoldDuration(duration);
					action.setLocation(new Point(x, y));
					action.setUseCurrentPosition(MouseClickActionStage.this.useMousePosition.isSelected());
					action.setMethod(MouseClickActionStage.this.mouseMethod);

					if (stage instanceof ButtonEditorFrame) {
						((ButtonEditorFrame) stage).handleAction(action, MouseClickActionStage.this.actionIndex);
					} else if (stage instanceof FlowEditorStage) {
						((FlowEditorStage) stage).addAction(action);
					}
				}
				// Validation failures return before this point, leaving the window open and still
				// registered; only a completed Add reaches here.
				EventBusHolder.getBus().unregister(MouseClickActionStage.this);
				MouseClickActionStage.this.asStage().hide();
			}
		}));

		/* Drag support for title bar */
		BorderPane title = StageControls.createTitleBar(this, Messages.getMessage("AddMouseClickActionStage.Title"));
		this.makeDraggable(title);
		layout.setTop(title);
		layout.setLeft(buildLayout());

		wrapper.getChildren().add(layout);
		Scene scene = new Scene(wrapper, 605, 380);
		scene.setFill(Color.valueOf("#1e1e1e"));
		this.setScene(scene);

		// Escape closes without saving, using the same unregister-then-hide order as Add; M copies
		// the pointer location. Every key event reaching the scene is consumed here.
		scene.setOnKeyPressed(new EventHandler<KeyEvent>() {

			@Override
			public void handle(final KeyEvent event) {

				if (event.getCode() == KeyCode.ESCAPE) {
					EventBusHolder.getBus().unregister(MouseClickActionStage.this);
					MouseClickActionStage.this.asStage().hide();
				} else if (event.getCode() == KeyCode.M) {

					MouseClickActionStage.this.copyCurrentMouseLocation();

				}
				event.consume();
			}
		});

		// Build
		this.populateMouseMethods();
		this.populateClickTypes();
	}

	/**
	 * Gives the anonymous handlers this window as a Stage, since inside them this refers to the
	 * handler.
	 */
	final Stage asStage() {
		return this;
	}

	/**
	 * Copy the current mouse location into the location fields.
	 */
	final void copyCurrentMouseLocation() {
		// Method 2 only posts a request, and the fields are filled later by the subscriber below;
		// method 1 reads the AWT pointer and writes the fields at once.
		if (this.mouseMethod == 2) {
			// Dont use the robot mouse positioning !
			EventBusHolder.getBus().post(new MouseLocationRequest());

		} else {
			// getPointerInfo is read once per coordinate, so x and y can come from two moments if
			// the pointer is moving.
			int x = java.awt.MouseInfo.getPointerInfo().getLocation().x;
			int y = java.awt.MouseInfo.getPointerInfo().getLocation().y;
			this.xField.setText("" + x);
			this.yField.setText("" + y);
		}
	}

	/**
	 * Runs for every MouseLocationMessage posted while this stage is registered, which is from construction
	 * until it is hidden by Add or Escape.
	 */
	@Subscribe
	public void onWindowsEventNewMouseLocationMessage(final MouseLocationMessage locationWrapper) {
		// Overwrites whatever the user typed in x and y, whichever method is selected.
		int x = locationWrapper.getX();
		int y = locationWrapper.getY();
		this.xField.setText("" + x);
		this.yField.setText("" + y);
	}

	private BorderPane buildLayout() {

		BorderPane content = new BorderPane();

		Label lblExplanation = new Label(Messages.getMessage("AddMouseClickActionStage.Label_Full_page_explanation"));
		lblExplanation.getStyleClass().add("StandardLabel");
		lblExplanation.setWrapText(true);
		lblExplanation.setMaxWidth(585);
		content.setTop(lblExplanation);

		VBox left = new VBox(0);

		HBox methodRow = new HBox(10);

		Label lblMouseMethod = new Label(Messages.getMessage("AddMouseClickActionStage.Label_mouse_click_method"));
		lblMouseMethod.getStyleClass().add("StandardLabel");
		lblMouseMethod.setPrefWidth(200);
		methodRow.getChildren().add(lblMouseMethod);

		this.mouseMethodBox = new ComboBox<String>();
		this.mouseMethodBox.getStyleClass().add("StandardComboBox");
		this.mouseMethodBox.setMaxWidth(350);
		this.mouseMethodBox.setPrefWidth(350);
		this.mouseMethodBox.setMinWidth(350);
		// Choosing a method updates mouseMethod through setMouseMethod; a null value is ignored.
		// This also fires when loadAction sets the value.
		this.mouseMethodBox.setOnAction(event -> {
			if (MouseClickActionStage.this.mouseMethodBox.getValue() != null) {
				MouseClickActionStage.this.setMouseMethod(MouseClickActionStage.this.mouseMethodBox.getValue());

			}
		});

		methodRow.getChildren().add(this.mouseMethodBox);
		left.getChildren().add(methodRow);

		HBox clickTypeRow = new HBox(10);

		Label lblClickType = new Label(Messages.getMessage("AddMouseClickActionStage.Label_click_type"));
		lblClickType.getStyleClass().add("StandardLabel");
		lblClickType.setPrefWidth(200);
		clickTypeRow.getChildren().add(lblClickType);

		this.clickTypeBox = new ComboBox<String>();
		this.clickTypeBox.getStyleClass().add("StandardComboBox");
		this.clickTypeBox.setMaxWidth(350);
		this.clickTypeBox.setPrefWidth(350);
		this.clickTypeBox.setMinWidth(350);
		clickTypeRow.getChildren().add(this.clickTypeBox);
		left.getChildren().add(clickTypeRow);

		HBox durationRow = new HBox(10);

		Label lblDuration = new Label(Messages.getMessage("AddMouseClickActionStage.Label_click_duration"));
		lblDuration.getStyleClass().add("StandardLabel");
		lblDuration.setPrefWidth(200);
		durationRow.getChildren().add(lblDuration);

		this.durationField = new TextField();
		this.durationField.getStyleClass().add("StandardTextfield");
		this.durationField.setMaxWidth(350);
		this.durationField.setPrefWidth(350);
		this.durationField.setMinWidth(350);
		durationRow.getChildren().add(this.durationField);
		left.getChildren().add(durationRow);

		// Hint
		this.pointerHint = new Label(
				Messages.getMessage("AddMouseClickActionStage.Label_press_m_to_copy_current_mouse_location"));
		this.pointerHint.getStyleClass().add("StandardLabel");
		this.pointerHint.setPrefWidth(350);
		left.getChildren().add(this.pointerHint);

		HBox locationRow = new HBox(10);

		Label lblLocation = new Label(Messages.getMessage("AddMouseClickActionStage.Label_click_location"));
		lblLocation.getStyleClass().add("StandardLabel");
		lblLocation.setPrefWidth(200);
		locationRow.getChildren().add(lblLocation);

		this.xField = new TextField();
		this.xField.getStyleClass().add("StandardTextfield");
		this.xField.setMaxWidth(155);
		this.xField.setPrefWidth(155);
		this.xField.setMinWidth(155);
		// Pressing M here copies the location, but the letter can still be typed into the field;
		// the released handler below strips it.
		this.xField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.M) {
				MouseClickActionStage.this.copyCurrentMouseLocation();
			}
		});
		// Remove the typed "m" shortcut from the field
		this.xField.setOnKeyReleased(event -> {
			// Only lowercase m is stripped; a capital M typed with Shift stays. After removal the
			// caret is moved to the end of the text.
			if (!MouseClickActionStage.this.xField.getText().contains("m"))
				return; // no "m" typed: leave the caret where it is
			MouseClickActionStage.this.xField
					.setText(MouseClickActionStage.this.xField.getText().replace("m", ""));
			MouseClickActionStage.this.xField.positionCaret(MouseClickActionStage.this.xField.getText().length());
		});
		locationRow.getChildren().add(this.xField);

		Label lblX = new Label("x");
		lblX.getStyleClass().add("StandardLabel");
		lblX.setPrefWidth(15);
		locationRow.getChildren().add(lblX);

		this.yField = new TextField();
		this.yField.getStyleClass().add("StandardTextfield");
		this.yField.setMaxWidth(155);
		this.yField.setPrefWidth(155);
		this.yField.setMinWidth(155);
		this.yField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.M) {
				MouseClickActionStage.this.copyCurrentMouseLocation();
			}
		});

		// Same stripping as for xField, so M works as the copy shortcut from either coordinate
		// field.
		this.yField.setOnKeyReleased(event -> {
			if (!MouseClickActionStage.this.yField.getText().contains("m"))
				return; // no "m" typed: leave the caret where it is
			MouseClickActionStage.this.yField
					.setText(MouseClickActionStage.this.yField.getText().replace("m", ""));
			MouseClickActionStage.this.yField.positionCaret(MouseClickActionStage.this.yField.getText().length());
		});

		locationRow.getChildren().add(this.yField);

		left.getChildren().add(locationRow);

		// Ticking this relaxes the coordinate checks in the Add handler; it does not disable the x
		// and y fields.
		this.useMousePosition = new CheckBox(
				Messages.getMessage("AddMouseClickActionStage.checkbox_use_the_mouse_position"));
		this.useMousePosition.getStyleClass().add("StandardLabel");
		this.useMousePosition.setPrefWidth(350);

		left.getChildren().add(this.useMousePosition);

		// Each row spaces its children 10 apart.
		BorderPane.setMargin(lblExplanation, new Insets(10, 10, 10, 10));
		VBox.setMargin(clickTypeRow, new Insets(10, 10, 10, 10));
		VBox.setMargin(locationRow, new Insets(10, 10, 10, 10));
		VBox.setMargin(durationRow, new Insets(10, 10, 10, 10));
		VBox.setMargin(methodRow, new Insets(10, 10, 10, 10));
		HBox.setMargin(lblX, new Insets(2, 0, 0, 5));
		HBox.setMargin(lblClickType, new Insets(2, 0, 0, 0));
		HBox.setMargin(lblDuration, new Insets(2, 0, 0, 0));
		HBox.setMargin(lblLocation, new Insets(2, 0, 0, 0));
		HBox.setMargin(lblMouseMethod, new Insets(2, 0, 0, 0));
		// The 220 left inset lines the hint and checkbox up with the input column: 200 label
		// width, plus 10 row spacing, plus 10 row margin.
		VBox.setMargin(pointerHint, new Insets(2, 0, 0, 220));
		VBox.setMargin(useMousePosition, new Insets(2, 0, 0, 220));

		content.setLeft(left);
		return content;
	}

	/**
	 * Any value other than the low-level label counts as method 1. Switching to the other method
	 * clears x and y, so coordinates entered under one method are not carried over; choosing the
	 * same method again keeps them.
	 */
	private void setMouseMethod(final String value) {
		if (value.equalsIgnoreCase(Messages.getMessage("Option.mouse_method_lowlevel"))) {
			if (this.mouseMethod != 2) {
				this.xField.setText("");
				this.yField.setText("");
			}
			this.mouseMethod = 2;
		} else {
			if (this.mouseMethod != 1) {
				this.xField.setText("");
				this.yField.setText("");
			}
			this.mouseMethod = 1;
		}
	}

	/**
	 * Return the label corresponding to the mouse method.
	 */
	private String mouseMethodLabel(final int method) {
		// Any number other than 2, including 1 and unknown values, maps to the default label.
		if (method == 2) {
			return Messages.getMessage("Option.mouse_method_lowlevel");
		}
		return Messages.getMessage("Option.mouse_method_default");
	}

	/**
	 * Populate the click types.
	 */
	private void populateClickTypes() {

		// Clearing first lets a repeated call leave exactly four items, in the order left, middle,
		// right, double.
		this.clickTypeBox.getItems().clear();
		this.clickTypeBox.getItems().add(Messages.getMessage("Option.Click_type_left"));
		this.clickTypeBox.getItems().add(Messages.getMessage("Option.Click_type_middle"));
		this.clickTypeBox.getItems().add(Messages.getMessage("Option.Click_type_right"));
		this.clickTypeBox.getItems().add(Messages.getMessage("Option.Click_type_left_double"));

		// Sets the default duration here, so a loaded action must overwrite it afterwards, as
		// loadAction does.
		this.durationField.setText("100");
	}

	/**
	 * Load the data into the form from the action.
	 */
	public void loadAction(final Action2 action) {
		// Sets editing so Add mutates this object. A button code other than the four known ones
		// leaves the click type box as it was, and Add then refuses until one is chosen.
		this.action = action;
		MouseClickAction mouseAction = (MouseClickAction) action;
		this.editing = true;
		if (mouseAction.getButton() == 1024) {
			this.clickTypeBox.setValue(Messages.getMessage("Option.Click_type_left"));
		} else if (mouseAction.getButton() == 2048) {
			this.clickTypeBox.setValue(Messages.getMessage("Option.Click_type_middle"));
		} else if (mouseAction.getButton() == 4096) {
			this.clickTypeBox.setValue(Messages.getMessage("Option.Click_type_right"));
		} else if (mouseAction.getButton() == 99) {
			this.clickTypeBox.setValue(Messages.getMessage("Option.Click_type_left_double"));
		}

		// Setting the combo value fires its onAction and so setMouseMethod, which may clear x and
		// y; the coordinates are written after this, so they survive. mouseMethod is then set
		// directly from the action as well.
		this.mouseMethodBox.setValue(this.mouseMethodLabel(mouseAction.getMethod()));
		this.mouseMethod = mouseAction.getMethod();

		this.durationField.setText("" + mouseAction.getHoldDuration());
		this.xField.setText("" + mouseAction.getLocation2().x);
		this.yField.setText("" + mouseAction.getLocation2().y);
		this.useMousePosition.setSelected(mouseAction.isUseCurrentPosition());
	}

	/**
	 * Populate the list of supported mouse methods into the combobox.
	 */
	private void populateMouseMethods() {
		// Clearing first keeps repeated calls from duplicating entries.
		this.mouseMethodBox.getItems().clear();
		// Add the offered methods
		this.mouseMethodBox.getItems().add(Messages.getMessage("Option.mouse_method_default"));
		// The low-level method is offered only on Windows; elsewhere only the default is listed,
		// and mouseMethod stays 1 unless loadAction sets it.
		if (DesktopUtils.isWindows()) {
			this.mouseMethodBox.getItems().add(Messages.getMessage("Option.mouse_method_lowlevel"));
		}
	}

}
