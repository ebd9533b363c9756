package app.action.input;

import app.model.MouseClickEvent;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.EventBusHolder;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.json.JSONObject;

/**
 * Action that clicks a mouse button, either with the AWT Robot or through a click event posted on
 * the event bus.
 */
public class MouseClickAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	private int holdDuration = 0;
	/**
	 * AWT button masks: 1024 left, 2048 middle, 4096 right; 99 marks a double left click.
	 */
	private int button = 1024;
	/**
	 * Target point, (-1, -1) until a location is set; it is ignored when useCurrentPosition is
	 * true.
	 */
	private Point location = new Point(-1, -1);
	private boolean useCurrentPosition = false;
	private boolean doubleClick = false;
	/**
	 * Click method: 2 posts a click event, any other value clicks with the Robot.
	 */
	private int method = 1;

	public MouseClickAction() {
		super();
		this.setProperty("link_ref", "mouse_click");
	}

	@Override
	public void execute(StringMap values) {
		if (method == 2) {
			postClick();
		} else {
			clickWithRobot();
		}
	}

	private void postClick() {
		// Click codes for the low-level handler: 1 left, 2 middle, 3 right, 9 double
		int eventType = 0;
		// The button checks come after the double click check and override it, so a double click
		// is only sent when button is not 1024, 2048 or 4096, as with button 99.
		if (doubleClick) {
			eventType = 9;
		}
		if (button == 1024) {
			eventType = 1;
		}
		if (button == 2048) {
			eventType = 2;
		}
		if (button == 4096) {
			eventType = 3;
		}
		EventBusHolder.getBus().post(new MouseClickEvent(location.x, location.y, eventType, useCurrentPosition));
	}

	private void clickWithRobot() {
		// Pointer position is saved so the cursor can be put back after clicking at the target
		// point.
		Point previousPosition = MouseInfo.getPointerInfo().getLocation();
		try {
			Robot robot = new Robot();

			if (!useCurrentPosition) {
				robot.mouseMove(location.x, location.y);
			}
			// A double click always uses the left button with 50 ms gaps and ignores holdDuration.
			if (doubleClick) {
				robot.mousePress(1024);
				sleep(50);
				robot.mouseRelease(1024);
				sleep(50);
				robot.mousePress(1024);
				sleep(50);
				robot.mouseRelease(1024);
			} else {
				robot.mousePress(button);
				sleep(holdDuration);
				robot.mouseRelease(button);
			}
			// Moves the pointer back only when it was moved for the click.
			if (!useCurrentPosition) {
				robot.mouseMove(previousPosition.x, previousPosition.y);
			}
		} catch (AWTException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {

		}
	}

	/**
	 * Waits for the given milliseconds; zero or negative values return at once and an interrupt
	 * ends the wait early.
	 */
	public void sleep(int duration) {
		if (duration > 0) {
			try {
				Thread.sleep(duration);
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "KEY_MOUSE_CLICK_ACTION");
		json.put("kIEn", this.isEnabled());
		json.put("KEY_MOUSE_BUTTON", button);
		json.put("KEY_DURATION", holdDuration);
		json.put("KEY_LOCATION_X", location.x);
		json.put("KEY_LOCATION_Y", location.y);
		json.put("kUM", useCurrentPosition);
		json.put("kMM", method);
		return json;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has("KEY_DURATION")) {
			this.holdDuration = jsonObject.getInt("KEY_DURATION");
		}

		// Loading button 99 turns on doubleClick, matching setButton; any other value leaves
		// doubleClick unchanged.
		if (jsonObject.has("KEY_MOUSE_BUTTON")) {
			this.button = jsonObject.getInt("KEY_MOUSE_BUTTON");
			// Button value 99 stands for a double left click
			if (this.button == 99) {
				this.doubleClick = true;
			}
		}

		if (jsonObject.has("kMM")) {
			this.method = jsonObject.getInt("kMM");
		}

		// The location is replaced only when both coordinates are present.
		if (jsonObject.has("KEY_LOCATION_X") && jsonObject.has("KEY_LOCATION_Y")) {
			location = new Point(jsonObject.getInt("KEY_LOCATION_X"), jsonObject.getInt("KEY_LOCATION_Y"));
		}

		if (jsonObject.has("kUM")) {
			this.useCurrentPosition = jsonObject.getBoolean("kUM");
		}

		if (jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + this.getTitle() + "] " + this.getName2();
	}

	@Override
	public String getTitle() {
		if (button == 1024) {
			return Messages.getMessage("Option.Click_type_left");
		}
		if (button == 2048) {
			return Messages.getMessage("Option.Click_type_middle");
		}
		if (button == 4096) {
			return Messages.getMessage("Option.Click_type_right");
		}
		if (button == 99) {
			return Messages.getMessage("Option.Click_type_double_left");
		}
		return "Mouse Click";
	}

	@Override
	public String getName2() {
		String postfix = "";

		postfix += " at " + location.x + ", " + location.y;
		postfix += " for " + holdDuration + " milliseconds";

		return postfix;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(4);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(4);
	}

	public int getHoldDuration() {
		return holdDuration;
	}

	public void setHoldDuration(int holdDuration) {
		this.holdDuration = holdDuration;
	}

	public int getButton() {
		return button;
	}

	/**
	 * Keeps doubleClick in step with the button, true only for 99.
	 */
	public void setButton(int button) {
		this.button = button;
		this.doubleClick = button == 99;
	}

	public Point getLocation2() {
		return location;
	}

	public void setLocation(Point location) {
		this.location = location;
	}

	public boolean isUseCurrentPosition() {
		return useCurrentPosition;
	}

	public void setUseCurrentPosition(boolean useCurrentPosition) {
		this.useCurrentPosition = useCurrentPosition;
	}

	public int getMethod() {
		return method;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	@Override
	public boolean isEdit() {
		return true;
	}

	public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
		String colorStr = Colors.fromFxColor(getColor());
		String textColor = Colors.fromFxColor(getAltColor());
		String style = "-fx-pref-height: 36px;-fx-fill: #ffffff;-fx-font-size: 13px;";
		String emphasisStyle = "-fx-font-weight: bold;-fx-pref-height: 36px;-fx-fill: #ffffff;-fx-font-size: 13px;";

		HBox container = new HBox(0);

		TextFlow flow = new TextFlow();
		flow.setPadding(new Insets(8, 0, 0, 0));
		container.getChildren().add(flow);

		Text labelText = new Text(getTitle() + " ");
		labelText.setStyle(style);
		flow.getChildren().add(labelText);

		// With the current position the location text is replaced by a label, since the stored
		// point is not used.
		if (useCurrentPosition) {
			Text positionText = new Text(Messages.getMessage("MouseClickAction.use_current_position_value") + " ");
			positionText.setStyle(emphasisStyle);
			flow.getChildren().add(positionText);
		} else {
			Text positionText = new Text(location.x + ", " + location.y + " ");
			positionText.setStyle(emphasisStyle);
			flow.getChildren().add(positionText);
		}

		// Hold time is not shown for a double click because the Robot double click ignores it.
		if (!doubleClick) {
			Text durationPrefix = new Text("for ");
			durationPrefix.setStyle(style);
			flow.getChildren().add(durationPrefix);
			Text durationText = new Text(holdDuration + " milliseconds ");
			durationText.setStyle(emphasisStyle);
			flow.getChildren().add(durationText);
		}

		Text methodPrefix = new Text(Messages.getMessage("MouseClickAction.label_using_method") + " ");
		methodPrefix.setStyle(style);
		flow.getChildren().add(methodPrefix);
		Text methodText = new Text(getMethodLabel(method) + " ");
		methodText.setStyle(emphasisStyle);
		flow.getChildren().add(methodText);

		return container;
	}

	private String getMethodLabel(int method) {
		if (method == 2) {
			return Messages.getMessage("Option.mouse_method_lowlevel");
		}
		return Messages.getMessage("Option.mouse_method_default");
	}

	@Override
	public Node getToolbarNode() {
		return new ActionToolbar(this).addEnableToggle().addDocsButton().getContainer();
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.buildView(w, marginTop, marginBottom, r, extra);
	}
}
