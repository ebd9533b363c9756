package app.action.input;

import app.keyboard.KeyEntry;
import app.core.actions.Action2;
import app.frames.Messages;
import app.util.Colors;

import java.util.ArrayList;
import java.util.UUID;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A key hold block's end: holds the keys and key id both ends share, saves them under the type key
 * and draws the block label. HoldKeyPressAction presses the keys down, HoldKeyPressEndAction with
 * the same key id releases them again.
 */
public abstract class KeyHoldAction extends Action2 {

	private final String type;
	private ArrayList<KeyEntry> keys = new ArrayList<>();
	private String keyId = UUID.randomUUID().toString();

	protected KeyHoldAction(String type, String linkRef) {
		super();
		this.type = type;
		this.setProperty("kActionType", type);
		this.setProperty("link_ref", linkRef);
		this.setProperty("kColorIndex", 4);
	}

	public void addKey(KeyEntry key) {
		keys.add(key);
	}

	public ArrayList<KeyEntry> getKeys() {
		return keys;
	}

	public void setKeys(ArrayList<KeyEntry> keys) {
		this.keys = keys;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("KEY_TYPE", type);
		json.put("kIEn", this.isEnabled());
		json.put("kKeyId", keyId);
		ArrayList<String> codes = new ArrayList<>();
		for (KeyEntry key : keys) {
			codes.add(key.toString());
		}
		json.put("KEY_KEYCODES", codes);
		return json;
	}

	@Override
	public void loadJson(String json) {
		keys.clear();
		JSONObject jsonObject = new JSONObject(json);
		if (jsonObject.has("KEY_KEYCODES")) {
			JSONArray codesJSON = jsonObject.getJSONArray("KEY_KEYCODES");
			for (int i = 0; i < codesJSON.length(); i++) {
				keys.add(KeyEntry.parse(codesJSON.getString(i)));
			}
		}
		if (jsonObject.has("kKeyId")) {
			keyId = jsonObject.getString("kKeyId");
		}
		if (jsonObject.has("kIEn")) {
			this.setEnabled(jsonObject.optBoolean("kIEn", true));
		}
	}

	@Override
	public String getTitle() {
		return Messages.getMessage("KeyPressActionV2.hold_prefix");
	}

	@Override
	public String getName2() {
		String name = "";
		for (KeyEntry key : keys) {
			name += " + " + key.getName();
		}
		if (name.length() > 2) {
			name = name.substring(3);
		}
		return name;
	}

	@Override
	public boolean isEdit() {
		return true;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		String main = Colors.fromFxColor(getColor());
		HBox container = new HBox(0);
		Label prefix = new Label(getTitle());
		prefix.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		Label keyLabel = new Label(getName2());
		keyLabel.setStyle("-fx-background-color: " + main
				+ ";-fx-background-radius: 0 10 10 0;-fx-pref-height: 44px;-fx-padding: 0 20 0 20;-fx-text-fill: #ffffff;");
		container.getChildren().addAll(prefix, keyLabel);
		return container;
	}
}
