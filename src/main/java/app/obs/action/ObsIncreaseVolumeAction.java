/*
 * Raises the volume of one OBS audio source by a stored fraction, either once per execute call or
 * repeatedly while onShow runs until onHide clears the running flag. The fraction and source name
 * are kept in fields, written by toJson and read back by loadJson. buildControls creates a single
 * cached row in which a dropdown button opens a picker of OBS source names and a text field's
 * listener turns a typed percentage into volumeIncrease. getName2 and getLegacyName describe the
 * settings, with formatPercent turning the fraction back into a percentage.
 */
package app.obs.action;

import app.core.actions.Action2;
import app.core.model4.StringMap;
import app.core.theme.ThemeColors;
import app.core.ui.DropdownField;
import app.core.ui.DropdownListener;
import app.frames.Messages;
import app.frames.SelectorStage;
import app.main.MainStage;
import app.obs2.ObsManager;
import app.core.dialogs.Dialogs;
import app.util.Colors;
import app.util.ThreadUtils;

import java.awt.Color;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class ObsIncreaseVolumeAction extends Action2 {
	/**
	 * Integer codes added once by the static block below; the class itself never reads them.
	 */
	public final static HashSet<Integer>IS_ALLOWED_IN = new HashSet<Integer>();
	private static final String audioSourceLabel = Messages.getMessage("OBSActions.audio_source");
	/**
	 * Fraction of full volume, kept within 0.0..1.0 by the text-field listener; 0.3 is shown as
	 * 30.0 and sent to adjustVolume as +30.0.
	 */
	private double volumeIncrease = 0.0;
	/**
	 * Name looked up through ObsManager.findSourceOrScene; empty until chosen in the picker or
	 * loaded from JSON.
	 */
	private String source = "";
	/**
	 * onShow sets this and loops while it stays true; onHide clears it, which is the only way the
	 * loop ends.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private TextField volumeField = new TextField();
	private ComboBox<String> sourceDropdown = new ComboBox<String>();
	private DropdownField selectButton;
	/**
	 * Stored so that dispose can detach exactly the listener that buildControls attached.
	 */
	private ChangeListener<String> textListener = (obs, oldV, newV) -> {
		onVolumeTextChanged(obs, oldV, newV);
	};



	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(2);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsIncreaseVolumeAction() {
		super();
		setProperty("link_ref", "obs-source-volume-increase");
	}

	@Override
	public void dispose() {
		if (sourceDropdown != null) {
			sourceDropdown.getItems().clear();
			sourceDropdown.setCellFactory(null);
			sourceDropdown = null;
		}
		// Removing the listener first means the discarded field can no longer change
		// volumeIncrease.
		if (volumeField != null) {
			volumeField.textProperty().removeListener(textListener);
			volumeField = null;
		}
		super.dispose();
	}

	@Override
	public void execute(StringMap entryData) {
		// The fraction is scaled to percentage points, so 0.05 sends adjustVolume(5.0); entryData
		// is ignored.
		ObsManager.getInstance().findSourceOrScene(source).adjustVolume(volumeIncrease * 100.0);
	}

	@Override
	public void onHide() {
		running.set(false);
		super.onHide();
	}

	@Override
	public void onShow() {
		running.set(true);
		// keeps raising the volume every 50 ms until onHide clears the flag
		while (running.get()) {
			ObsManager.getInstance().findSourceOrScene(source).adjustVolume(volumeIncrease * 100.0);
			ThreadUtils.sleep(50L);
		}

		// Runs only after the loop above has stopped.
		super.onShow();
	}

	@Override
	public String toJsonString() {
		return toJson().toString();
	}

	@Override
	public JSONObject toJson() {
		JSONObject obj = new JSONObject();
		// The type tag differs from the decrease action's, and the amount is stored under its own
		// key, KEY_VOLUME_INCREASE.
		obj.put("KEY_TYPE", "OBS_INCREASE_SOURCE_VOLUME_ACTION");
		obj.put("kIEn", isEnabled());
		obj.put("KEY_VOLUME_INCREASE", volumeIncrease);
		obj.put("KEY_SOURCE", source);
		return obj;
	}

	@Override
	public void loadJson(String json) {
		JSONObject obj = new JSONObject(json);
		// Keys that are absent leave the current values in place; the amount passes through float
		// precision via getFloat.
		if (obj.has("KEY_VOLUME_INCREASE")) volumeIncrease = obj.getFloat("KEY_VOLUME_INCREASE");
		if (obj.has("KEY_SOURCE")) source = obj.getString("KEY_SOURCE");
		// A non-boolean kIEn counts as enabled.
		if (obj.has("kIEn")) setEnabled(obj.optBoolean("kIEn", true));
	}

	@Override
	public String getLegacyName() {
		return "[" + getTitle() + "] " + getName2();
	}

	@Override
	public String getTitle() {
		return audioSourceLabel;
	}

	@Override
	public String getName2() {
		// With source "Music" and fraction 0.125 this gives "Increase Volume Music with 12.5%".
		return "Increase Volume " + source + " with " + formatPercent() + "%";
	}

	@Override
	public Color getColor() {
		return ThemeColors.getColor(9);
	}

	@Override
	public Color getAltColor() {
		return ThemeColors.getAltColor(9);
	}

	private String formatPercent() {
		// 0.125 becomes 125.0 after scaling by 1000, rounds to 125, and divides to 12.5; whole
		// values keep a trailing ".0".
		return "" + ((Math.round(volumeIncrease * 100.0 * 10.0) / 10.0));
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Built on the first call and cached in row; later calls return that HBox unchanged, whatever
	 * arguments they pass. The children are, in order, the title, the source picker, the label,
	 * the amount field and "%".
	 */
	public HBox buildControls(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		String color = Colors.fromFxColor(getColor());
		String altColor = Colors.fromFxColor(getAltColor());
		if (row != null) return row;
		row = new HBox(0);

		Label labelSourceControl = new Label(getTitle());
		labelSourceControl.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: " + radiusTop + " 0 0 " + radiusBottom + "; " +
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 20;" +
				"-fx-text-fill: #ffffff;");
		row.getChildren().add(labelSourceControl);

		StackPane namePickerPanel = new StackPane();
		namePickerPanel.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-background-radius: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");

		selectButton = new DropdownField(new DropdownListener() {
			@Override
			public void onClick(DropdownField view) {
				openSourcePicker();
			}
		});
		selectButton.setColors(altColor, color);
		selectButton.setDisplayText(source);
		namePickerPanel.getChildren().add(selectButton);

		row.getChildren().add(namePickerPanel);

		Label labelVolumeControl = new Label(Messages.getMessage("OBSActions.increase_volume"));
		labelVolumeControl.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 0 0 0; " +
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 0 0 0;" +
				"-fx-text-fill: #ffffff;");
		row.getChildren().add(labelVolumeControl);

		StackPane volPanel = new StackPane();
		volPanel.setStyle("-fx-background-color: " + color + ";" +
				"\t-fx-pref-height: 36px;" +
				"-fx-padding: 0 10 0 10;" +
				"-fx-text-fill: #ffffff;");
		volumeField = new TextField();
		// Consuming the event keeps the field's context menu from opening.
		volumeField.addEventFilter(ContextMenuEvent.CONTEXT_MENU_REQUESTED, event -> {
			event.consume();
		});
		volumeField.setStyle("-fx-background-color: " + altColor + ";" +
				"-fx-background-radius: 10 10 10 10;" +
				"-fx-border-width: 0px;" +
				"-fx-pref-width: 50px;" +
				"-fx-text-fill: #ffffff;" +
				"-fx-font-size: 13px;");
		volumeField.textProperty().addListener(textListener);
		// Because the listener is attached before this call, setting the text stores the rounded
		// display value back into volumeIncrease.
		volumeField.setText("" + formatPercent());
		volPanel.getChildren().add(volumeField);
		row.getChildren().add(volPanel);

		Label labelPercent = new Label("%");
		labelPercent.setStyle("-fx-background-color: " + color + ";" +
				"-fx-background-radius: 0 10 10 0;" +
				"-fx-pref-height: 36px;" +
				"-fx-padding: 0 20 0 0;" +
				"-fx-text-fill: #ffffff;");
		row.getChildren().add(labelPercent);

		HBox.setMargin(labelSourceControl, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(namePickerPanel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(volPanel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(labelVolumeControl, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(labelPercent, new Insets(marginTop, 0, marginBottom, 0));

		return row;
	}

	protected void openSourcePicker() {
		// With no scene names OBS is treated as not connected: an info dialog is shown and the
		// method returns.
		if (ObsManager.getInstance().getSceneNames().size() < 1) {
			Dialogs.showInfo(Messages.getMessage("Obs.error_option_dropdown_listboxes_not_connected"));
			return;
		}

		String backgroundColor = Colors.fromFxColor(ThemeColors.getColor(9));
		String textColor = Colors.fromFxColor(ThemeColors.getAltColor(9));
		// The picker lists source names, not scenes; a selection updates the stored source and the
		// button label together.
		SelectorStage picker = new SelectorStage(400, 200, backgroundColor, textColor, ObsManager.getInstance().getSourceNames(), selectedValue -> {
			setSource(selectedValue);
			selectButton.setDisplayText(selectedValue);
		});
		ThreadUtils.positionNear(picker, 400, 400, selectButton);
		picker.initOwner(MainStage.instance);
		picker.show();
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		return buildControls(width, marginTop, marginBottom, radiusTop, radiusBottom);
	}


	private void onVolumeTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
		// Unchanged text, ignoring case, is skipped. Otherwise the field text is read as a
		// percentage and clamped, so "250" gives 1.0; text that fails to parse leaves the amount
		// at 0.0.
		if (oldValue.equalsIgnoreCase(newValue)) return;
		double newVolume;
		newVolume = 0.0;
		try {
			newVolume = Double.parseDouble(volumeField.getText()) * 0.01;
			newVolume = Math.max(0.0, newVolume);
			newVolume = Math.min(1.0, newVolume);
		} catch (NumberFormatException ex) {
			// ignore errors while typing
		}
		volumeIncrease = newVolume;
	}

}
