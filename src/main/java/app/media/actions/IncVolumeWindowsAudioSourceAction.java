/*
 * Stores a Windows audio source (name, id and input or output type) and a volume step, saves them
 * as JSON, and on execute posts an AudioSourceIncVolumeEvent carrying id, type and volume to the
 * event bus. createRow builds the editing strip. In it, selectSourceType loads the device list
 * from WindowsAudioManager and refills deviceCombo on the FX thread, a device pick sets name and
 * id through findDeviceId, and the spinner sets the volume. The deviceCombo, devices and
 * sourceName fields are package-visible and are read and written directly by this package's
 * handlers and cells. createRow and createExtraPane each replace deviceCombo, so whichever ran
 * last owns the combo that handlers and refreshes use.
 */
package app.media.actions;

import app.core.actions.Action2;
import app.core.audio.AudioSource;
import app.core.audio.WindowsAudioManager;
import app.core.audio.messages.AudioSourceIncVolumeEvent;
import app.core.model4.StringMap;
import app.core.theme.ThemeSchemes;
import app.core.ui.NumericSpinner;
import app.frames.Messages;
import app.util.Colors;
import app.util.EventBusHolder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

import org.json.JSONObject;

public class IncVolumeWindowsAudioSourceAction extends Action2 {
	/**
	 * Only the static block below adds to this set of four integer codes.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN;
	/**
	 * Package-visible so the device handlers can read it right after setSourceName; starts empty
	 * rather than null.
	 */
	String sourceName = "";
	/**
	 * Stays empty until a device is picked or loaded; findDeviceId also returns empty when no name
	 * matches.
	 */
	private String sourceId = "";
	/**
	 * The spinner limits edits to -20 through 20, but loadJson stores any int it finds.
	 */
	private int volume;
	// 0 = output source, 1 = input source
	private int sourceType = 0;
	/**
	 * createRow and createExtraPane replace this first instance. Handlers and DevicesRefresher
	 * read the field at the moment they run, so they see the latest instance.
	 */
	ComboBox<String> deviceCombo = new ComboBox<String>();
	ComboBox<String> typeCombo = new ComboBox<String>();
	private NumericSpinner volumeSlider;
	/**
	 * reloadDevices replaces the whole list. findDeviceId and DevicesRefresher iterate whatever
	 * list the field holds at that moment.
	 */
	ArrayList<AudioSource> devices = new ArrayList<AudioSource>();


	static {
		IS_ALLOWED_IN = new HashSet<Integer>();
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}


	/**
	 * Only link_ref and orderNr are set here; the fields keep their defaults until loadJson or the
	 * UI changes them.
	 */
	public IncVolumeWindowsAudioSourceAction() {

		setProperty("link_ref", "increase_decrease_volume_windows_audio_source");
		setProperty("orderNr",14);
	}

	@Override
	public void dispose() {
		// Both combos are emptied before the base class disposes.
		deviceCombo.getItems().clear();
		typeCombo.getItems().clear();
		super.dispose();

	}

	@Override
	public void execute(StringMap sVars) {

		// Sends the current id, type and volume. When no device has been chosen, the id is the
		// empty string.
		EventBusHolder.getBus().post(new AudioSourceIncVolumeEvent(sourceId, sourceType, volume));

	}

	@Override
	public void onShow() {

	}

	@Override
	public void onHide() {

	}

	

	@Override
	public String toJsonString() {

		return toJson().toString();
	}

	@Override
	public  JSONObject toJson() {

		JSONObject json = new JSONObject();

		// KEY_TYPE tags the record; loadJson does not read it back.
		json.put("KEY_TYPE", "INC_WINDOWS_SOURCE_VOLUME_ACTION");
		json.put("kIEn", isEnabled());

		json.put("kS",sourceName);
		json.put("kSi",sourceId);
		json.put("kV",volume);
		json.put("kSrcT",sourceType);

		return json;
	}

	@Override
	public void loadJson(String json) {
		// Each key is optional and a missing key leaves its field unchanged, so a partial object
		// overwrites only what it holds. getString and getInt throw a JSONException when a present
		// value cannot be converted.
		JSONObject jsonObject = new JSONObject(json);

		if (jsonObject.has("kS")) {
			sourceName=jsonObject.getString("kS");
		}

		if (jsonObject.has("kSi")) {
			sourceId=jsonObject.getString("kSi");
		}

		if (jsonObject.has("kV")) {
			volume=jsonObject.getInt("kV");
		}


		if (jsonObject.has("kSrcT")) {
			sourceType=jsonObject.getInt("kSrcT");
		}

		if (jsonObject.has("kIEn")) {
			// optBoolean falls back to true when kIEn is present but is neither a boolean nor a
			// boolean string.
			this.setEnabled(jsonObject.optBoolean("kIEn",true));
		}
	}

	@Override
	public String getLegacyName() {
		// Example: source "Speakers" with volume 5 gives "[Set Windows Audio Source Volume] Set
		// volume for Speakers - Volume: 5".
		return "[" + getTitle() + "]" + " " + getName2();
	}

	@Override
	public String getTitle() {
		return "Set Windows Audio Source Volume";
	}

	@Override
	public String getName2() {
		return "Set volume for " + this.sourceName + " - Volume: " + volume ;
	}

	@Override
	public Color getColor() {
		return ThemeSchemes.getLinkColor(11);
	}

	@Override
	public Color getAltColor() {
		return ThemeSchemes.getLinkAltColor(11);
	}

	public void setSourceName(String name) {
		this.sourceName = name;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public void setVolume(int value) {
		this.volume = value;
	}

	public void setSourceType(int sourceType) {
		this.sourceType = sourceType;
	}

	@Override
	public boolean isEdit() {
		return false;
	}

	/**
	 * Builds the strip once and caches it in row. Later calls return the cached strip and ignore
	 * their arguments, so new margins take effect only after row is cleared.
	 */
	public HBox createRow(int w, int marginTop, int marginBottom, int r, int extra) {
		String colorString = Colors.fromFxColor(getColor());
		String colorStringAlt = Colors.fromFxColor(getAltColor());

		if (this.row != null) {
			return this.row;
		}

		row = new HBox(0);
		Label pre = new Label(Messages.getMessage("IncVolumeWindowsAudioSourceAction.source_prefix"));
		pre.setStyle("-fx-background-color: " + colorString
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(pre);

		StackPane typeContainer = new StackPane();
		typeContainer.setStyle("-fx-background-color: " + colorString
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-text-fill: #ffffff;");
		// This fresh combo replaces the field's earlier instance before selectSourceType sets its
		// value.
		typeCombo = new ComboBox<String>();
		typeCombo.setStyle("-fx-background-color: " + colorStringAlt
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");

		typeCombo.setCellFactory(lv -> {
			return new TypeCell(this, colorStringAlt);
		});

		typeCombo.setOnAction(new SourceTypeChangedHandler(this));

		// Runs before the two type items are added. It sets the combo value directly and triggers
		// reloadDevices, which queues the device refill. Because DevicesRefresher reads
		// owner.deviceCombo when it runs, it fills the combo created further down, provided this
		// method finishes before the queued task runs.
		selectSourceType();

		typeCombo.getItems().add(Messages.getMessage("WindowsAudio.source_type_output"));
		typeCombo.getItems().add(Messages.getMessage("WindowsAudio.source_type_input"));

		typeContainer.getChildren().add(typeCombo);

		row.getChildren().add(typeContainer);

		StackPane deviceContainer = new StackPane();
		deviceContainer.setStyle("-fx-background-color: " + colorString
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 0 0 0;-fx-text-fill: #ffffff;");
		this.deviceCombo = new ComboBox<String>();
		this.deviceCombo.setStyle("-fx-background-color: " + colorStringAlt
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;-fx-font-size: 13px;");

		this.deviceCombo.setCellFactory(lv -> {
			return new DeviceCell(this, colorStringAlt);
		});

		this.deviceCombo.setOnAction(new DeviceChangedHandler(this));

		// Shows the stored name as the value; that name need not be among the items yet.
		this.deviceCombo.setValue(this.sourceName);
		deviceContainer.getChildren().add(this.deviceCombo);

		row.getChildren().add(deviceContainer);

		Label volumeLabel = new Label(Messages.getMessage("IncVolumeWindowsAudioSourceAction.source_postfix"));
		volumeLabel.setStyle("-fx-background-color: " + colorString
				+ ";-fx-background-radius: 0 0 0 0; -fx-pref-height: 36px;-fx-padding: 0 0 0 0;-fx-text-fill: #ffffff;");
		row.getChildren().add(volumeLabel);

		StackPane volumeContainer = new StackPane();
		volumeContainer.setStyle("-fx-background-color: " + colorString
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 5 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");

		// Range is -20 to 20 in steps of 1. The listener casts each value to int and stores it
		// through setVolume, so volume follows every change with no separate save.
		volumeSlider = new NumericSpinner();
		volumeSlider.setMin(-20);
		volumeSlider.setMax(20);
		volumeSlider.setStep(1);
		volumeSlider.setValueListener((value, ignored) -> {
			setVolume((int) value);
		});
		volumeSlider.setColors(colorStringAlt, colorString);

		// The loaded volume becomes the spinner's starting value.
		volumeSlider.setValue(this.volume);
		volumeContainer.getChildren().add(volumeSlider);

		row.getChildren().add(volumeContainer);

		// All five parts get the same top and bottom margins so they line up as one strip; left
		// and right stay 0 so the rounded ends meet.
		HBox.setMargin(pre, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(volumeLabel, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(deviceContainer, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(volumeContainer, new Insets(marginTop, 0, marginBottom, 0));
		HBox.setMargin(typeContainer, new Insets(marginTop, 0, marginBottom, 0));

		return row;

	}

	/**
	 * Builds a new two-part row on every call, not cached, with its own device combo using
	 * SourceCell and HoldDeviceChangedHandler. It adds no items and sets no value, so this combo
	 * stays empty until a later reloadDevices refills whichever combo the field holds then.
	 */
	@Override
	public Pane createExtraPane() {
		String colorString = Colors.fromFxColor(getColor());
		String colorStringAlt = Colors.fromFxColor(getAltColor());
		HBox row = new HBox(0);
		Label pre = new Label(Messages.getMessage("IncVolumeWindowsAudioSourceAction.hold_source_prefix"));
		pre.setStyle("-fx-background-color: " + colorString
				+ ";-fx-background-radius: 10 0 0 10; -fx-pref-height: 36px;-fx-padding: 0 0 0 20;-fx-text-fill: #ffffff;");
		row.getChildren().add(pre);

		StackPane deviceContainer = new StackPane();
		deviceContainer.setStyle("-fx-background-color: " + colorString
				+ ";	-fx-pref-height: 36px;-fx-padding: 0 10 0 10;-fx-background-radius: 0 10 10 0;-fx-text-fill: #ffffff;");
		this.deviceCombo = new ComboBox<String>();
		this.deviceCombo.setStyle("-fx-background-color: " + colorStringAlt
				+ ";-fx-background-radius: 10 10 10 10;-fx-border-width: 0px;-fx-text-fill: #ffffff;");

		this.deviceCombo.setCellFactory(lv -> {
			return new SourceCell(this, colorStringAlt);
		});

		this.deviceCombo.setOnAction(new HoldDeviceChangedHandler(this));
		deviceContainer.getChildren().add(this.deviceCombo);

		row.getChildren().add(deviceContainer);

		return row;
	}





	/**
	 * Returns the id of the first device in the current list whose name matches, ignoring case.
	 * Example: with Speakers→A and Headset→B, "headset" gives B, while an unknown name, null or an
	 * empty list gives "".
	 */
	protected String findDeviceId(String name) {
	
		Iterator<AudioSource> iterator = devices.iterator();

		while (iterator.hasNext()) {

			AudioSource device = iterator.next();

			if (device.getName().equalsIgnoreCase(name)) {
				return device.getId();
			}
		}

		return "";
	}

	/**
	 * The localized input label maps to 1, compared ignoring case; any other text, including the
	 * output label, maps to 0.
	 */
	int parseSourceType(String selectedValue) {
		if (selectedValue.equalsIgnoreCase(Messages.getMessage("WindowsAudio.source_type_input"))) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Any sourceType other than 1 is shown as output, which matches reloadDevices loading outputs
	 * in that case.
	 */
	private void selectSourceType() {
		if (sourceType == 1) {
			typeCombo.setValue(Messages.getMessage("WindowsAudio.source_type_input"));
		} else {
			typeCombo.setValue(Messages.getMessage("WindowsAudio.source_type_output"));
		}

		reloadDevices();
	}

	/**
	 * Fetches the list on the calling thread and moves only the combo update to the FX thread.
	 */
	protected void reloadDevices() {
		if (sourceType == 1) {
			devices = WindowsAudioManager.getInstance().getInputs();
		} else {
			devices = WindowsAudioManager.getInstance().getOutputs();
		}

		Platform.runLater(new DevicesRefresher(this));
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// Delegates to createRow, so repeat calls get the cached strip.
		return createRow(w, marginTop, marginBottom, r, extra);
	}

}
