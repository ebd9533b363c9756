package app.action.input;

import app.WindowsFuncJNI;
import app.keyboard.KeyEntry;
import app.model.TimedText;
import app.core.actions.Action2;
import app.core.actions.ActionToolbar;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.frames.Messages;
import app.util.Colors;
import app.util.EventBusHolder;
import app.util.OsUtils;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Action that sends key strokes through native calls on Windows and, on macOS, posts them as a
 * timed text event on the event bus.
 */
public class LowLevelKeyPressAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	/**
	 * Key entries in press order; release runs over them in reverse.
	 */
	private ArrayList<KeyEntry> keyStrokes;

	/**
	 * Hold time in milliseconds, 100 by default; it is also passed along with the macOS event.
	 */
	private int duration = 100;
	private int holdCount = 1;

	public LowLevelKeyPressAction() {
		super();
		this.setProperty("link_ref", "low_level_key_press");
		this.keyStrokes = new ArrayList<>();
	}

	@Override
	public void execute(StringMap values) {
		if (OsUtils.isWindows()) {
			for (int i = 0; i < keyStrokes.size(); i++) {
				byte virtualKeyCode = keyStrokes.get(i).getKeyCode();
				int modifiers = keyStrokes.get(i).getModifiers();
				// The byte key code is masked with 255 so codes above 127 arrive as 128 to 255
				// rather than as negative ints, for example byte -96 becomes 160.
				new WindowsFuncJNI().doRawKeyPressDownV2(virtualKeyCode & 255, modifiers);
			}

			// Keys stay held for duration milliseconds before the release loop starts; zero or
			// less skips the wait.
			if (duration > 0) {
				ThreadUtils.sleep(duration);
			}

			// Releases in reverse order so the first pressed key, usually a modifier, is let go
			// last.
			for (int i = keyStrokes.size() - 1; i >= 0; i--) {
				byte virtualKeyCode = keyStrokes.get(i).getKeyCode();
				int modifiers = keyStrokes.get(i).getModifiers();
				new WindowsFuncJNI().doRawKeyPressUpV2(virtualKeyCode & 255, modifiers);
			}
		} else if (OsUtils.isMac()) {
			// The key list is handed over as a comma-separated string
			String data = "";
			// Each entry contributes its getMacKeyCode value followed by a comma, for example "12,34,"
			// for two entries.
			for (int i = 0; i < keyStrokes.size(); i++) {
				Logger.getInstance().logInfo("Actions", keyStrokes.get(i).toString());
				data += keyStrokes.get(i).getMacKeyCode() + ",";
			}
			// Drops the trailing comma; with an empty key list data is empty here and substring(0,
			// -1) throws.
			data = data.substring(0, data.length() - 1);

			EventBusHolder.getBus().post(new TimedText(data, duration));
		}
	}

	/**
	 * Presses the keys through the Windows native calls, on Windows only, as execute does.
	 */
	@Override
	public void onShow() {
		if (OsUtils.isWindows()) {
			for (int i = 0; i < keyStrokes.size(); i++) {
				byte virtualKeyCode = keyStrokes.get(i).getKeyCode();
				int modifiers = keyStrokes.get(i).getModifiers();
				new WindowsFuncJNI().doRawKeyPressDownV2(virtualKeyCode & 255, modifiers);
			}
		}
		super.onShow();
	}

	/**
	 * Releases the keys held since onShow, in reverse order and on Windows only, before the
	 * superclass handles the hide.
	 */
	@Override
	public void onHide() {
		if (OsUtils.isWindows()) {
			for (int i = keyStrokes.size() - 1; i >= 0; i--) {
				byte virtualKeyCode = keyStrokes.get(i).getKeyCode();
				int modifiers = keyStrokes.get(i).getModifiers();
				new WindowsFuncJNI().doRawKeyPressUpV2(virtualKeyCode & 255, modifiers);
			}
		}
		super.onHide();
	}

	public void addKeyStroke(KeyEntry keyEntry) {
		keyStrokes.add(keyEntry);
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Serialized under type KEY_PRESS_ACTION_V2, with each key entry stored as its string form so
	 * loadJson can parse it back.
	 */
	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", "KEY_PRESS_ACTION_V2");
		json.put("kIEn", this.isEnabled());

		ArrayList<String> codes = new ArrayList<>();
		for (KeyEntry keyStroke : keyStrokes) {
			codes.add(keyStroke.toString());
		}

		json.put("KEY_KEYCODES", codes);
		json.put("KEY_DURATION", this.duration);
		return json;
	}

	@Override
	public void loadJson(String json) {
		// Clears the existing entries first, so a JSON without KEY_KEYCODES leaves the action with
		// no keys.
		keyStrokes.clear();

		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has("KEY_KEYCODES")) {

			JSONArray codesJSON = jsonObject.getJSONArray("KEY_KEYCODES");
			for (int i = 0; i < codesJSON.length(); i++) {
				// Each stored string is turned back into a KeyEntry by KeyEntry.parse, the reverse
				// of toString in toJson.
				keyStrokes.add(KeyEntry.parse(codesJSON.getString(i)));
			}
		}

		if (jsonObject.has("KEY_DURATION")) {
			this.duration = jsonObject.getInt("KEY_DURATION");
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
		return "Low-level Key Press";
	}

	/**
	 * Joins the key names with " + " and cuts the leading separator, so for example "Ctrl + V".
	 */
	@Override
	public String getName2() {
		String name = "";

		for (KeyEntry keyStroke : keyStrokes) {
			name += " + " + keyStroke.getName();
		}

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

	public ArrayList<KeyEntry> getKeyStrokes() {
		return keyStrokes;
	}

	public void setKeyStrokes(ArrayList<KeyEntry> keyStrokes) {
		this.keyStrokes = keyStrokes;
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
	 * The action is shown only when it has at least one key stroke and the superclass also reports
	 * it as shown.
	 */
	@Override
	public boolean isShown() {
		return (keyStrokes != null && keyStrokes.size() != 0) && super.isShown();
	}

	public HBox buildView(int w, int marginTop, int marginBottom, int r, int extra) {
		String main = Colors.fromFxColor(getColor());

		HBox container = new HBox(0);

		Label prefix = new Label("Low-level Key Press");
		prefix.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		container.getChildren().add(prefix);

		HBox keys = new HBox();
		keys.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");

		boolean firstKey = true;
		for (KeyEntry keyEntry : keyStrokes) {

			if (!firstKey) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keys.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(11, 0, 0, 0));
			} else {
				firstKey = false;
			}

			String keyLabel = keyEntry.getName().replace("French ", "").replace("German ", "");

			Button keyButton = new Button(keyLabel);
			keyButton.getStyleClass().add("KeyboardButton");
			keys.getChildren().add(keyButton);
			HBox.setMargin(keyButton, new Insets(4, 0, 4, 0));
		}

		container.getChildren().add(keys);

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
		for (KeyEntry keyEntry : keyStrokes) {

			if (!firstKey) {
				Label plus = new Label("+");
				plus.getStyleClass().add("KeyPressPlus");
				keys.getChildren().add(plus);
				HBox.setMargin(plus, new Insets(11, 0, 0, 0));
			} else {
				firstKey = false;
			}

			String keyLabel = keyEntry.getName().replace("French ", "").replace("German ", "");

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
