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
 * Action that sends one color grading adjustment to Lightroom as "IA" + type name + "|" + value,
 * either from a typed value (execute) or from a position on a scale (onScale).
 */
public class DevelopColorGradeAction extends Action2 {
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
	
	public DevelopColorGradeAction() {
		super();
		
		setProperty("kActionType", "LR_IMAGE_ADJUSTMENT_DEVELOP_COLOR_GRADE_ACTION");
		
		setProperty("kName", Messages.getMessage("Lightroom.adjust_develop_color_grading"));
		setProperty("kMN", Messages.getMessage("Lightroom.adjust_develop_color_grading"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", true);
		
		// Set default values
		setValue("kT", 0);
		setValue("kV", "");
		putValue("kRangeScale", 1.0);
		
		// At construction no pane has been built yet, so the range boxes are null and this call
		// returns at once; defaults are only filled once the connector pane exists and the type is
		// changed.
		updateRangeDefaults();
	}
	
	/**
	 * Clamps a value to the range of the type selected in kT, not the one named by a_setting,
	 * which is only used in the log text. Hue types use 0..360, saturation types 0..100, all
	 * others -100..100.
	 */
	private double clampValue(String a_setting, double a_value) {
		
		// Set default range
		double min = -100;
		double max = 100;
		
		// The type is looked up again here, so a type missing from colorGradeTypes throws here
		// before any null check by the caller.
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems);
		
		// Get the valid range for the type of adjustment we're working with
		if (type.getName().equalsIgnoreCase("SplitToningShadowHue") || type.getName().equalsIgnoreCase("SplitToningHighlightHue") || type.getName().equalsIgnoreCase("ColorGradeGlobalHue") || type.getName().equalsIgnoreCase("ColorGradeMidtoneHue")) {
			// Set range for Hue
			min = 0;
			max = 360;
		}
		else if (type.getName().equalsIgnoreCase("SplitToningShadowSaturation") || type.getName().equalsIgnoreCase("SplitToningHighlightSaturation") || type.getName().equalsIgnoreCase("ColorGradeMidtoneSat") || type.getName().equalsIgnoreCase("ColorGradeGlobalSat")) {
			// Set range for Saturation
			min = 0;
		}
		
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
		// Placeholders are resolved before evaluation so that expressions built from arguments can
		// be computed; the result must then parse as a plain double.
		l_value = StateManager.resolvePlaceholders(l_value, a_args);
		l_value = ThreadUtils.evaluate(l_value);
		
		// Assure it is a value number
		double l_valueNr = 0.0;
		
		try {
			l_valueNr = Double.parseDouble(l_value);
		}
		catch (Exception e) {
			Logger.getInstance().logError("Lightroom", "The value for the Tone Color is not a number: " + l_value);
			// A value that does not parse sends nothing; no default of zero is used.
			return;
		}
		
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems);
		// clampValue dereferences the type, so the null check below comes too late to guard a
		// missing type. The clamped value is sent unrounded, e.g. "IAColorGradeGlobalHue|180.0".
		double clampedValue = clampValue(type.getName(), l_valueNr);
		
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
		actionRow.addLabel(1, Messages.getMessage("LightroomAdjustImageDevelopColorGradeAction.connector_prefix_adjustment_type"));
		actionRow.addComboBox(2, IdItem.class, IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems), LightroomConnector.splitToningItems, newVal -> {
			putValue("kT", ((IdItem)newVal).getId());
			// Refills empty range boxes with the new type's limits; boxes that already hold text
			// keep it.
			updateRangeDefaults();
		});
		
		actionRow.addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);
		
		// The boxes are kept so updateRangeDefaults can write defaults into them later.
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
	 * Runs when the user passes through a supported <i>scalable</i> event.
	 * @param value The position on the scale as a percentage of the chosen range.
	 */
	@Override
	public void onScale(double value) {
		
		// Update range
		double start = -100;
		double end = 100;
		
		try {
			// Missing or non-numeric range bounds fall back to -100 and 100 without any message.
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
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems);
		// The type's own limits are applied after the range clamp, so a user range of -100..100
		// for a hue still sends 0 for any percent at or below the midpoint.
		double clampedValue = clampValue(type.getName(), scaled);
		// new BigDecimal(double) keeps the exact binary value, and HALF_UP to zero decimals then
		// sends a whole number, e.g. 89.5 becomes "90".
		String parsedNumber = new BigDecimal(clampedValue).setScale(0, RoundingMode.HALF_UP).toPlainString();
		
		// Send the message!
		LightroomConnector.getInstance().sendMessage("IA" + type.getName() + "|" + parsedNumber);
	}

	/**
	 * Writes the type's limits into range boxes that are still empty, using the same limits as
	 * clampValue. Does nothing before the connector pane has been built.
	 */
	private void updateRangeDefaults() {
		if (rangeStartBox == null || rangeEndBox == null) {
			return;
		}
		
		// Set default range
		double min = -100;
		double max = 100;
		
		IdItem type = IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems);
		
		// Get the valid range for the type of adjustment we're working with
		if (type.getName().equalsIgnoreCase("SplitToningShadowHue") || type.getName().equalsIgnoreCase("SplitToningHighlightHue") || type.getName().equalsIgnoreCase("ColorGradeGlobalHue") || type.getName().equalsIgnoreCase("ColorGradeMidtoneHue")) {
			// Set range for Hue
			min = 0;
			max = 360;
		}
		else if (type.getName().equalsIgnoreCase("SplitToningShadowSaturation") || type.getName().equalsIgnoreCase("SplitToningHighlightSaturation") || type.getName().equalsIgnoreCase("ColorGradeMidtoneSat") || type.getName().equalsIgnoreCase("ColorGradeGlobalSat")) {
			// Set range for Saturation
			min = 0;
		}
		
		// Check the current settings and set defaults if there are none set yet
		String rangeStart = (String)getValue2("kRangeStart");
		String rangeEnd = (String)getValue2("kRangeEnd");
		
		if (rangeStart == null || rangeStart.isBlank()) {
			// The box type depends on this preference; the cast must match the kind of input
			// FormRow created, or it throws ClassCastException.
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

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildSettingsPane(w, marginTop, marginBottom, r, extra);
	}
	
	/**
	 * Settings row with the type and the value expression that execute evaluates; changing the
	 * type here does not touch the range boxes.
	 */
	public HBox buildSettingsPane(int w, int marginTop, int marginBottom, int r, int extra) { 
		FormRow actionRow = new FormRow(this);

		// Setup UI
		actionRow.addLabel(1, Messages.getMessage("LightroomAdjustImageDevelopColorGradeAction.prefix_adjustment_type"));
		actionRow.addComboBox(2, IdItem.class, IdItem.findById((int)getValue2("kT"), LightroomConnector.splitToningItems), LightroomConnector.splitToningItems, newVal -> putValue("kT", ((IdItem)newVal).getId()));
		
		actionRow.addLabelWithFlag(2, Messages.getMessage("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		actionRow.addTextInput(3, (String)getValue2("kV"), (ValueChangeListener) value -> putValue("kV", (String) value));
		
		return actionRow;
	}


}
