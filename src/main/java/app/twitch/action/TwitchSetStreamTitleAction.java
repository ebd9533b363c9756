/*
 * Sets the Twitch stream title from a template string held in status. buildRow, which
 * createLabelPane returns, edits status with a TemplateEditor or a PickerField depending on the
 * show-codes-as-tags preference. toJson and loadJson persist the template under "kCStatus".
 * execute resolves placeholders against the trigger's map and sends the trimmed text to
 * TwitchApi.setTitle.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.ui.ValueListener;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.Colors;
import app.util.StateManager;

import java.awt.Color;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class TwitchSetStreamTitleAction extends Action2 {
	public static final java.util.HashSet<java.lang.Integer> IS_ALLOWED_IN = new java.util.HashSet<>();
	/**
	 * Holds the title template, not the resolved title; it starts empty.
	 */
	private String status  = "";
	private PickerField statusInput;
	private TemplateEditor statusField;


	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchSetStreamTitleAction() {
		setProperty("link_ref", "twitch-set-stream-title");
	}

	
	@Override
	public void execute(StringMap sm) {
		// Resolution happens on every run, so placeholders take the values carried in sm at that
		// moment; trim removes surrounding whitespace before sending.
		String s = StateManager.resolvePlaceholders(status, sm);
		TwitchApi.setTitle(s.trim());
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject jsonObject = new JSONObject();
		// The "KEY_TYPE" tag marks the kind of record; "kIEn" carries the enabled flag and
		// "kCStatus" the template.
		jsonObject.put("KEY_TYPE","KEY_TWITCH_SET_STATUS");
		jsonObject.put("kIEn", isEnabled());
		jsonObject.put("kCStatus", this.status);
		return jsonObject;
	}

	@Override
	public void loadJson(String json) {
		JSONObject jsonObject = new JSONObject(json);
		// Each key is read only if present, so a partial record keeps the current values for
		// whatever it lacks.
		if (jsonObject.has("kCStatus"))
			status = jsonObject.getString("kCStatus");
		if ( jsonObject.has("kIEn") )
			setEnabled(jsonObject.optBoolean("kIEn",true));
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return "Twitch Set Channel Info";
	}
	@Override
	public String getName2() {
		// The display text resolves the template with a null map instead of a trigger's map.
		return "Change Twitch Stream Status to " + StateManager.resolvePlaceholders(status, (StringMap)null).trim();
	}

	@Override
	public Color getColor() {
		int colorIndex = 10;
		return ThemeColors.getColor(colorIndex);
	}
	
	@Override
	public Color getAltColor() {
		int colorIndex = 10;
		return ThemeColors.getAltColor(colorIndex);
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Lays out a title label, whose left corners are rounded by r at the top and extra at the
	 * bottom, then a pane with 10-pixel right corners that holds the editor.
	 */
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String mainColor = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		HBox outerBox = new HBox(0.0D);

		Label titleLabel = new Label(Messages.getMessage("TwitchAction.change_channel_status_prefix"));
		titleLabel.setStyle("-fx-background-color: " + mainColor + ";-fx-background-radius: " + r + " 0 0 " + extra + "; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		outerBox.getChildren().add(titleLabel);
		StackPane txtInputPane = new StackPane();
		txtInputPane.setStyle("-fx-background-color: " + mainColor + ";\t-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");


		// The preference is read when the row is built, so a change to it affects only rows built
		// afterwards.
		if (Pref.getInstance().getShowCodesAsTags()) {
			statusField = new TemplateEditor(new ValueListener() {
				@Override
				public void onValueChanged(String newVal) {
					setStatus(newVal);
				}
			});
			statusField.setColors(altColor, mainColor);
			statusField.setValue(""+getStatus());
			txtInputPane.getChildren().add(statusField);
		} else {
			statusInput = new PickerField();
			statusInput.setColors(altColor, mainColor);
			statusInput.setText(""+getStatus());
			// Every real text change goes straight into status, and the field is resized to fit
			// the new text.
			statusInput.getTextField().textProperty().addListener((observableValue, oldValue, newValue) -> {
				if (!oldValue.equals(newValue)) {
					setStatus(newValue);
					statusInput.resizeField();
				}
			});
			// The initial resize is queued with Platform.runLater, so it runs on the FX thread
			// after buildRow has returned.
			Platform.runLater(() -> statusInput.resizeField());
			txtInputPane.getChildren().add(statusInput);
		}
		outerBox.getChildren().add(txtInputPane);

		HBox.setMargin(titleLabel, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		HBox.setMargin(txtInputPane, new Insets(marginTop, 0.0D, marginBottom, 0.0D));
		return outerBox;
	}

	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildRow(w, marginTop, marginBottom, r, extra);
	}


}
