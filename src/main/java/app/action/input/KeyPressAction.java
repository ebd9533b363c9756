package app.action.input;

import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action that presses a fixed combination of keys through the AWT Robot and releases them again,
 * optionally holding them for a set time in between.
 */
public class KeyPressAction extends Action2 {
	/**
	 * Context ids in which this action may be used; the set is filled once when the class loads
	 * and is shared by all instances.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Key codes in press order; release always runs in reverse order so modifiers stay down until
	 * the other keys are up.
	 */
	private List<Integer> keyCodes;
	/**
	 * Hold time in milliseconds between press and release; zero or less means release right after
	 * pressing.
	 */
	private int duration = 0;

	private final static String prefixLabel = Messages.getMessage("KeyPressAction_prefix");

	public KeyPressAction() {
		super();
		this.setProperty("link_ref", "virtual_key_press");
		this.keyCodes = new ArrayList<>();
	}

	@Override
	public void execute(StringMap values) {
		// A new Robot is created on every call; its construction can fail with AWTException, for
		// example in a headless environment.
		try {
			Robot robot = new Robot();

			// Key code 768 stands for Cmd and is sent to the robot as VK_META
			for (int i = 0; i < keyCodes.size(); i++) {
				int keyCode = keyCodes.get(i);
				if (keyCode == 768)
					keyCode = KeyEvent.VK_META;
				robot.keyPress(keyCode);
			}

			if (duration > 0) {
				ThreadUtils.sleep(duration);
			}

			// Releasing from last to first mirrors the press order, so for Ctrl, Shift, A the
			// release order is A, Shift, Ctrl.
			for (int i = keyCodes.size() - 1; i >= 0; i--) {
				int keyCode = keyCodes.get(i);
				if (keyCode == 768)
					keyCode = KeyEvent.VK_META;
				robot.keyRelease(keyCode);
			}
		} catch (java.awt.AWTException | IllegalArgumentException e) {
			e.printStackTrace();
			// Releases every stored key so a failure part way through the press loop does not
			// leave keys held down.
			releaseAllKeys();
		}
	}

	/**
	 * Releases all stored keys in list order, mapping 768 to VK_META as execute does; failures are
	 * only printed.
	 */
	private void releaseAllKeys() {
		try {
			Robot robot = new Robot();

			for (int i = 0; i < keyCodes.size(); i++) {
				int keyCode = keyCodes.get(i);
				if (keyCode == 768)
					keyCode = KeyEvent.VK_META;
				robot.keyRelease(keyCode);
			}

		} catch (AWTException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Presses the keys when the action is shown and keeps them held until onHide releases them.
	 */
	@Override
	public void onShow() {
		try {
			Robot robot = new Robot();

			for (int i = 0; i < keyCodes.size(); i++) {
				int keyCode = keyCodes.get(i);
				if (keyCode == 768)
					keyCode = KeyEvent.VK_META;
				robot.keyPress(keyCode);
			}
		} catch (AWTException e) {

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			releaseAllKeys();
		}

		super.onShow();
	}

	/**
	 * Counterpart to onShow: releases the held keys in reverse order before the superclass handles
	 * the hide.
	 */
	@Override
	public void onHide() {
		try {
			Robot robot = new Robot();

			for (int i = keyCodes.size() - 1; i >= 0; i--) {
				int keyCode = keyCodes.get(i);
				if (keyCode == 768)
					keyCode = KeyEvent.VK_META;
				try {
					robot.keyRelease(keyCode);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
		} catch (AWTException e) {

		}

		super.onHide();
	}

	public void addKeyCode(int keyCode) {
		keyCodes.add(Integer.valueOf(keyCode));
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Serialized under type KEY_PRESS_ACTION; loadJson reads back the same KEY_KEYCODES,
	 * KEY_DURATION and kIEn keys.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "KEY_PRESS_ACTION");
		json.put("kIEn", this.isEnabled());
		json.put("KEY_KEYCODES", keyCodes);
		json.put("KEY_DURATION", this.duration);

		return json;
	}

	/**
	 * Clears the current keys first, so any key missing from the JSON leaves an empty list rather
	 * than the old one.
	 */
	@Override
	public void loadJson(String json) {
		keyCodes.clear();

		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has("KEY_KEYCODES")) {

			JSONArray codesJSON = jsonObject.getJSONArray("KEY_KEYCODES");
			for (int i = 0; i < codesJSON.length(); i++) {
				keyCodes.add(Integer.valueOf(codesJSON.getInt(i)));
			}
		}

		if (jsonObject.has("KEY_DURATION")) {
			this.duration = jsonObject.getInt("KEY_DURATION");
		}

		if (jsonObject.has("kIEn")) {
			// optBoolean falls back to true when kIEn is present but not a boolean.
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getLegacyName() {
		return "[" + this.getTitle() + "] " + this.getName2();
	}

	@Override
	public String getTitle() {
		return prefixLabel;
	}

	@Override
	public String getName2() {
		// Each key adds a " + " separator, and the leading three characters are cut off
		// afterwards, so Ctrl and C yield "Ctrl + C".
		String name = "";

		for (Integer keyCode : keyCodes) {
			if (keyCode == 768) {
				name += " + Cmd";
			} else {
				name += " + " + KeyEvent.getKeyText(keyCode);
			}
		}

		// An empty list leaves the name empty, so no substring is taken in that case.
		if (name.length() > 2) {
			name = name.substring(3);
		}

		return name;
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(4);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(4);
	}

	/**
	 * Returns the live list, so changes made by callers affect what execute presses.
	 */
	public List<Integer> getKeyCodes() {
		return keyCodes;
	}

	public void setKeyCodes(List<Integer> keyCodes) {
		this.keyCodes = keyCodes;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	@Override
	public boolean isEdit() {
		return true;
	}

	/**
	 * Display text for a key, with 768 shown as "Cmd" instead of the AWT key text.
	 */
	private String getKeyText(int keyCode) {
		if (keyCode == 768) {
			return "Cmd";
		}
		return KeyEvent.getKeyText(keyCode);
	}

	public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
		String main = Colors.fromFxColor(getColor());

		HBox container = new HBox(0);

		Label prefix = new Label(prefixLabel);
		prefix.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		container.getChildren().add(prefix);

		HBox keys = new HBox();
		keys.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

		boolean firstKey = true;
		for (Integer keyCode : keyCodes) {

			if (!firstKey) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keys.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(11, 0, 0, 0));
			} else {
				firstKey = false;
			}

			// The "French " and "German " prefixes of AWT key names are removed to keep the key
			// buttons short.
			String keyLabel = getKeyText(keyCode).replace("French ", "").replace("German ", "");

			Button keyButton = new Button(keyLabel);
			keyButton.getStyleClass().add("KeyboardButton");
			keys.getChildren().add(keyButton);
			HBox.setMargin(keyButton, new Insets(4, 0, 4, 0));
		}

		container.getChildren().add(keys);

		// Only w and marginBottom are applied, as the top and bottom insets; marginTop, r and extra
		// are not used by this view.
		HBox.setMargin(prefix, new Insets(w, 0, marginBottom, 0));
		HBox.setMargin(keys, new Insets(w, 0, marginBottom, 0));

		return container;
	}

	@Override
	public Pane createExtraPane() {
		String main = Colors.fromFxColor(getColor());
		HBox pane = new HBox(0);

		Label prefix = new Label(Messages.getMessage("KeyPressActionV2.hold_prefix"));
		prefix.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		pane.getChildren().add(prefix);

		HBox keys = new HBox();
		keys.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

		boolean firstKey = true;
		for (Integer keyCode : keyCodes) {

			if (!firstKey) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keys.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(11, 0, 0, 0));
			} else {
				firstKey = false;
			}

			String keyLabel = getKeyText(keyCode).replace("French ", "").replace("German ", "");

			Button keyButton = new Button(keyLabel);
			keyButton.getStyleClass().add("KeyboardButton");
			keys.getChildren().add(keyButton);
			HBox.setMargin(keyButton, new Insets(4, 0, 0, 0));
		}

		pane.getChildren().add(keys);

		return pane;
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
