package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.log.Logger;
import app.core.model4.IdItem;
import app.core.model4.StringMap;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

/**
 * Action that sends one tone color adjustment to Lightroom from a typed value or a scale position.
 */
public class DevelopToneColorAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}
	
	private HBox rangeStartBox = null;
	private HBox rangeEndBox = null;
	
	public DevelopToneColorAction() {
		super();
		
		setProperty("kActionType", "LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_TONE_ACTION");
		
		setProperty("kName", Messages.getMessage("Lightroom.adjust_develop_tone_color"));
		setProperty("kMN", Messages.getMessage("Lightroom.adjust_develop_tone_color"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", true);
		
		// Set default values
		setValue("kT", 0);
		setValue("kV", "");
		// Unlike the other two actions, updateRangeDefaults is not called here; it would return at
		// once anyway because no pane exists yet.
		putValue("kRangeScale", 1.0);
		
	}
	
	private double clampValue(String a_setting, double a_value, double min, double max) {
		
		// Check min and max value
		if (a_value < min) {
			Logger.getInstance().logInfo("Lightroom", "The value for the " + a_setting + " is too low, reset to " + min);
			return min;
		}
		
		if (a_value > max) {
			Logger.getInstance().logInfo("Lightroom", "The value for the " + a_setting + " is too high, reset to " + max);
			return max;
		}
		
		return a_value;
	}
	
	@Override
	public void execute(StringMap a_args) {
		
		// Get body and parse it
		String l_value = (String)getValue2("kV");
		// The value is resolved and evaluated before parsing; a non-numeric result sends nothing.
		l_value = StateManager.resolvePlaceholders(l_value, a_args);
		l_value = ThreadUtils.evaluate(l_value);
		
		// Assure it is a value number
		double l_valueNr = 0.0;
		
		try {
			l_valueNr = Double.parseDouble(l_value);
		}
		catch (Exception e) {
			Logger.getInstance().logError("Lightroom", "The value for the Tone Color is not a number: " + l_value);
			return;
		}
		
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.colorToneRegions);
		// The type name is read before the null check below, so a type missing from colorToneRegions
		// throws here. Values are clamped to -100..100 and sent unrounded.
		double clampedValue = clampValue(type.getName(), l_valueNr, -100, 100);
		
		if (type != null && !type.getName().isBlank()) {
			LightroomConnector.getInstance().sendMessage("IA" + type.getName() + "|" + clampedValue);
		} else {
			Logger.getInstance().logError("Lightroom", "Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}
	}
	
	
	/**
	 * Builds the pane with the adjustment type and the range the scale is mapped onto.
	 * @return The pane with the range settings.
	 **/
	@Override
	public Pane createConnectorPane() {
		FormRow actionRow = new FormRow(this);
		
		// Setup UI
		actionRow.addLabel(1, Messages.getMessage("LightroomAdjustImageDeveloperAction.connector_prefix_adjustment_type"));
		actionRow.addComboBox(2, IdItem.class, IdItem.findById((int)getValue2("kT"), LightroomConnector.colorToneRegions), LightroomConnector.colorToneRegions, newVal -> {
			putValue("kT", ((IdItem)newVal).getId());
			// Only empty range boxes are refilled; typed bounds stay.
			updateRangeDefaults();
		});
		
		actionRow.addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);
		
		rangeStartBox = actionRow.addTextInput(2, (String)getValue2("kRangeStart"), (ValueChangeListener) value -> {
			putValue("kRangeStart", (String) value);
		});
	
		actionRow.addLabelWithFlag(2, Messages.getMessage("General.range_to"), true);
	
		rangeEndBox = actionRow.addTextInput(3, (String)getValue2("kRangeEnd"), (ValueChangeListener) value -> {
			putValue("kRangeEnd", (String) value);
		});
		
		return actionRow;
	}
	
	/**
	 * Fills empty range boxes with -100 and 100; a box is only written when its text is blank, so
	 * a parsed value never reaches it.
	 */
	private void updateRangeDefaults() {
		if (rangeStartBox == null || rangeEndBox == null) {
			return;
		}
		
		// Set default range
		double min = -100;
		double max = 100;
		
		// Check the current settings and set defaults if there are none set yet
		String rangeStart = (String)getValue2("kRangeStart");
		String rangeEnd = (String)getValue2("kRangeEnd");
		
		try {
			min = Double.parseDouble(rangeStart);		
		} catch (Exception e) {}
		try {
			max = Double.parseDouble(rangeEnd);		
		} catch (Exception e) {}
	
		if (rangeStart == null || rangeStart.isBlank()) {
			// The cast has to match the input kind chosen by this preference or it throws
			// ClassCastException.
			if (Pref.getInstance().getShowCodesAsTags()) {
				((TemplateEditor)rangeStartBox).setValue("" + min);
			} else {
				((PickerField)rangeStartBox).setText("" + min);
			}
		}
		
		if (rangeEnd == null || rangeEnd.isBlank()) {
			if (Pref.getInstance().getShowCodesAsTags()) {
				((TemplateEditor)rangeEndBox).setValue("" + max);
			} else {
				((PickerField)rangeEndBox).setText("" + max);
			}
		}
	}

	/**
	 * Runs when the user passes through a supported <i>scalable</i> event.
	 * @param value The position on the scale as a percentage of the chosen range.
	 */
	@Override
	public void onScale(double value) {
		
		// Update range
		double start = -100;
		double end = 100;
		
		try {
			// Missing or non-numeric bounds keep -100 and 100 silently.
			start = Double.parseDouble((String)getValue2("kRangeStart"));
		} catch (Exception e) {}
		
		try {
			end = Double.parseDouble((String)getValue2("kRangeEnd"));
		} catch (Exception e) {}
		
		// If start and end are not chosen correctly, take defaults
		if (end <= start) {
			start = -100;
			end = 100;
		}
		
		// Map the percentage onto the range and clamp it to the range
		double scaled = Math.min(end, Math.max(start, start + (end - start) * 0.01 * value));
		
		// Parse for type and validity
		String parsedNumber = new BigDecimal(scaled).setScale(0, RoundingMode.HALF_UP).toPlainString();
		// No type limit is applied on this path; only the user range bounds the value.
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.colorToneRegions);
	
		// Send the message!
		LightroomConnector.getInstance().sendMessage("IA" + type.getName() + "|" + parsedNumber);
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildSettingsPane(w, marginTop, marginBottom, r, extra);
	}
	
	public HBox buildSettingsPane(int w, int marginTop, int marginBottom, int r, int extra) { 
		FormRow actionRow = new FormRow(this);

		// Setup UI
		actionRow.addLabelWithFlag(1, Messages.getMessage("LightroomAdjustImageDevelopColorToneAction.prefix_adjustment_type"), true);
		actionRow.addComboBox(2, IdItem.class, IdItem.findById((int)getValue2("kT"), LightroomConnector.colorToneRegions), LightroomConnector.colorToneRegions, newVal -> putValue("kT", ((IdItem)newVal).getId()));
		
		actionRow.addLabelWithFlag(2, Messages.getMessage("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		actionRow.addTextInput(3, (String)getValue2("kV"), (ValueChangeListener) value -> putValue("kV", (String) value));
		
		return actionRow;
	}

}
