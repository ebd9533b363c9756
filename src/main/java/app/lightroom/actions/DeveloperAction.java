/*
 * Sends one basic develop adjustment to Lightroom as an "IA<name>|<value>" message, chosen by the
 * integer id in kT. The ids 0 to 13 map in parallel through typeName to message names, and through
 * buildTypeOptions and typeOption to combo entries, so a change to one of these lists needs the
 * others to follow. execute parses and clamps the typed kV text, and onScale maps a percentage
 * onto the kRangeStart..kRangeEnd span. refreshRangeScale keeps kRangeScale in step with the type,
 * both on load and on each type change in the connector pane.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.ui.PickerField;
import app.core.ui.TemplateEditor;
import app.core.utilities.Pref;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class DeveloperAction extends Action2
{
	/**
	 * Filled once with the ids 0, 1, 4, 5 and 6.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
		IS_ALLOWED_IN.add(6);
	}
	
	private HBox rangeStartBox = null;
	private HBox rangeEndBox = null;
	
	public DeveloperAction()
	{
		super();
		
		this.setProperty("kActionType", "LR_IMAGE_ADJUSTMENT_DEVELOP_ACTION");
		this.setProperty("kName", Messages.getMessage("Lightroom.adjust_image_developer"));
		this.setProperty("kMN", Messages.getMessage("Lightroom.adjust_image_developer"));
		this.setProperty("kCI", 0x14);
		this.setProperty("kColorIndex", 0x0F);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kISC", true);
			
		// The default type id 0 selects Temperature.
		this.setValue("kT", 0);								// Action-Type (int)
		this.setValue("kV", "");							// Value
	}

	@Override
	public void onLoaded() {
		// Recomputes kRangeScale from the loaded kT, so the two agree after loading.
		this.refreshRangeScale();
	}
	

	/**
	 * Pins the value into safeMin..safeMax and logs whenever it changes it; for example, 7 with
	 * -5..5 is logged as too high and returns 5.
	 */
	private double clampToRange(String itemName, double value, double safeMin, double safeMax) {
		if (value < safeMin) {
			Logger.getInstance().logInfo("Lightroom", "The value for the " + itemName + " is too low, reset to " + safeMin);
			return safeMin;
		}

		if (value > safeMax) {
			Logger.getInstance().logInfo("Lightroom", "The value for the " + itemName + " is too high, reset to " + safeMax);
			return safeMax;
		}

		return value;
	}

	/**
	 * Any id outside 0..13, negatives included, yields the empty string; execute treats that as an
	 * undetermined type, and getHint embeds it as is.
	 */
	private String typeName(int id)
	{
		String typeString = "";
		switch (id)
		{
		case 0:
			typeString = "Temperature";
			break;
		case 1:
			typeString = "Tint";
			break;
		case 2:
			typeString = "Exposure";
			break;
		case 3:
			typeString = "Highlights";
			break;
		case 4:
			typeString = "Shadows";
			break;
		case 5:
			typeString = "Brightness";
			break;
		case 6:
			typeString = "Contrast";
			break;
		case 7:
			typeString = "Whites";
			break;
		case 8:
			typeString = "Blacks";
			break;
		case 9:
			typeString = "Texture";
			break;
		case 10:
			typeString = "Clarity";
			break;
		case 11:
			typeString = "Dehaze";
			break;
		case 12:
			typeString = "Vibrance";
			break;
		case 13:
			typeString = "Saturation";
			break;
		}
		
		return typeString;
	}
	
	/**
	 * Builds a fresh list on each call, with ids that must match typeName and typeOption.
	 */
	private ArrayList<ChoiceItem> buildTypeOptions()
	{
		ArrayList<ChoiceItem> list = new ArrayList<>();
		list.add(new ChoiceItem(0, Messages.getMessage("Lightroom.developer_adjustment_option.temp")));
		list.add(new ChoiceItem(1, Messages.getMessage("Lightroom.developer_adjustment_option.tint")));
		list.add(new ChoiceItem(2, Messages.getMessage("Lightroom.developer_adjustment_option.exposure")));
		list.add(new ChoiceItem(3, Messages.getMessage("Lightroom.developer_adjustment_option.highlights")));
		list.add(new ChoiceItem(4, Messages.getMessage("Lightroom.developer_adjustment_option.shadows")));
		list.add(new ChoiceItem(5, Messages.getMessage("Lightroom.developer_adjustment_option.brightness")));
		list.add(new ChoiceItem(6, Messages.getMessage("Lightroom.developer_adjustment_option.contrast")));
		list.add(new ChoiceItem(7, Messages.getMessage("Lightroom.developer_adjustment_option.whites")));
		list.add(new ChoiceItem(8, Messages.getMessage("Lightroom.developer_adjustment_option.blacks")));
		list.add(new ChoiceItem(9, Messages.getMessage("Lightroom.developer_adjustment_option.texture")));
		list.add(new ChoiceItem(10, Messages.getMessage("Lightroom.developer_adjustment_option.clarify")));
		list.add(new ChoiceItem(11, Messages.getMessage("Lightroom.developer_adjustment_option.dehaze")));
		list.add(new ChoiceItem(12, Messages.getMessage("Lightroom.developer_adjustment_option.vibrance")));
		list.add(new ChoiceItem(13, Messages.getMessage("Lightroom.developer_adjustment_option.saturation")));
		return list;
	}
	
	@Override
	public void execute(StringMap evalContext) {
		String enteredValue = ThreadUtils.normalizeValue(StateManager.resolvePlaceholders((String) this.getValue2("kV"), evalContext));

		double value;
		try {
			value = Double.parseDouble(enteredValue);
		} catch (Exception e) {
			Logger.getInstance().logError("Lightroom", "The value for the Temperature is not a number: " + enteredValue);
			return;
		}

		// Exposure (id 2) is limited to -5..5 and every other type to -100..100; for example,
		// "150" for Contrast goes out as "IAContrast|100.0".
		String itemName = typeName((int) getValue2("kT"));
		double safeMin = -100.0;
		double safeMax = 100.0;
		
		// Exposure uses a much smaller range than the other adjustments.
		if (itemName.equalsIgnoreCase("Exposure")) {
			safeMin = -5.0;
			safeMax = 5.0;
		}
		
		value = this.clampToRange(itemName, value, safeMin, safeMax);
		
		// Clamping runs before this check, so an unknown id logs any clamp message under an empty
		// name before the error.
		if (!itemName.isBlank()) {
			String sendString = "IA" + itemName + "|" + value;
			LightroomConnector.getInstance().sendMessage(sendString);
		} else {
			Logger.getInstance().logError("Lightroom", "Could not set Developer adjustment as the chosen type could not be determined.");
		}
	}

	
	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {
		
		FormRow formRow = new FormRow(this);

		formRow.addLabelWithFlag(1, Messages.getMessage("LightroomAdjustImageDeveloperAction.prefix_adjustment_type"), true);
		formRow.addComboBox(2, ChoiceItem.class, this.typeOption((int) getValue2("kT")), this.buildTypeOptions(), (x) -> {  this.putValue("kT", ((ChoiceItem)x).getId()); });
		
		formRow.addLabelWithFlag(2, Messages.getMessage("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		formRow.addTextInput(3, (String)this.getValue2("kV"), (ValueChangeListener) (x) -> { this.putValue("kV", (String)x); });
		
		return formRow;
	}

	/**
	 * Any id outside 1..13 falls to the default branch and gives the Temperature entry, so this
	 * never returns null.
	 */
	private ChoiceItem typeOption(int id)
	{
		ChoiceItem choiceItem = null;
		switch (id)
		{
		default:
			choiceItem = new ChoiceItem(0, Messages.getMessage("Lightroom.developer_adjustment_option.temp"));
			break;
		case 1:
			choiceItem = new ChoiceItem(1, Messages.getMessage("Lightroom.developer_adjustment_option.tint"));
			break;
		case 2:
			choiceItem = new ChoiceItem(2, Messages.getMessage("Lightroom.developer_adjustment_option.exposure"));
			break;
		case 3:
			choiceItem = new ChoiceItem(3, Messages.getMessage("Lightroom.developer_adjustment_option.highlights"));
			break;
		case 4:
			choiceItem = new ChoiceItem(4, Messages.getMessage("Lightroom.developer_adjustment_option.shadows"));
			break;
		case 5:
			choiceItem = new ChoiceItem(5, Messages.getMessage("Lightroom.developer_adjustment_option.brightness"));
			break;
		case 6:
			choiceItem = new ChoiceItem(6, Messages.getMessage("Lightroom.developer_adjustment_option.contrast"));
			break;
		case 7:
			choiceItem = new ChoiceItem(7, Messages.getMessage("Lightroom.developer_adjustment_option.whites"));
			break;
		case 8:
			choiceItem = new ChoiceItem(8, Messages.getMessage("Lightroom.developer_adjustment_option.blacks"));
			break;
		case 9:
			choiceItem = new ChoiceItem(9, Messages.getMessage("Lightroom.developer_adjustment_option.texture"));
			break;
		case 10:
			choiceItem = new ChoiceItem(10, Messages.getMessage("Lightroom.developer_adjustment_option.clarify"));
			break;
		case 11:
			choiceItem = new ChoiceItem(11, Messages.getMessage("Lightroom.developer_adjustment_option.dehaze"));
			break;
		case 12:
			choiceItem = new ChoiceItem(12, Messages.getMessage("Lightroom.developer_adjustment_option.vibrance"));
			break;
		case 13:
			choiceItem = new ChoiceItem(13, Messages.getMessage("Lightroom.developer_adjustment_option.saturation"));
			break;
		}
		
		return choiceItem;
	}
	
	@Override
	public void onScale(double percentage) {
		
		double kRangeStart;
		double kRangeEnd;
		
		try {
			kRangeStart = Double.parseDouble((String)this.getValue2("kRangeStart"));
		} catch (Exception ex) {
			kRangeStart = -100.0;
		}
		
		try {
			kRangeEnd = Double.parseDouble((String)this.getValue2("kRangeEnd"));
		} catch (Exception ex) {
			kRangeEnd = 100.0;
		}	

		if (kRangeEnd <= kRangeStart) {
			kRangeStart = -100.0;
			kRangeEnd = 100.0;
		}
		
		// With the default -100..100 span, 50 percent gives -100 + 200 * 0.01 * 50 = 0; for
		// Exposure with a -5..5 span, 75 percent gives 2.5.
		double computed = kRangeStart + ((kRangeEnd - kRangeStart) * 0.01 * percentage);
		
		// Clamp to the defined range.
		if (computed < kRangeStart) {
			computed = kRangeStart;
		}
		if (computed > kRangeEnd) {
			computed = kRangeEnd;
		}

		// Exposure keeps two decimals (2.5 becomes "2.50"), and the other types round half up to
		// whole numbers (12.5 becomes "13"). Here only the range bounds limit the value, not the
		// per-type limits used in execute.
		int adjustment = (int) getValue2("kT");
		String finalValue = "";
		if (adjustment == 2) {
			finalValue = new BigDecimal(computed).setScale(2, RoundingMode.HALF_UP).toPlainString();
		}
		else {
			finalValue = new BigDecimal(computed).setScale(0, RoundingMode.HALF_UP).toPlainString();
		}
		
		
		String adjString = typeName((int)getValue2("kT"));
		String sendString = "IA" + adjString + "|" + finalValue;

		LightroomConnector.getInstance().sendMessage(sendString);
	}

	@Override
	public String getHint()
	{
		// For kT 2 the hint is "LR_DEVELOP_STANDARD_Exposure_".
		return "LR_DEVELOP_STANDARD_" + typeName((int) this.getValue2("kT")) + "_";
	}
	
	@Override
	public Pane createConnectorPane()
	{
		FormRow formRow = new FormRow(this);

		formRow.addLabelWithFlag(1, Messages.getMessage("LightroomAdjustImageDeveloperAction.connector_prefix_adjustment_type"), true);
		// kT is stored first, because refreshRangeScale and updateRangeFields both read the new
		// type from it.
		formRow.addComboBox(2, ChoiceItem.class, typeOption((int) getValue2("kT")), this.buildTypeOptions(), (x) -> {  putValue("kT", ((ChoiceItem)x).getId());  refreshRangeScale(); this.updateRangeFields(); });
		
		formRow.addLabelWithFlag(2, Messages.getMessage("General.for_range"), true);
		// The inputs are kept so that updateRangeFields can write into them; edits store raw text,
		// which only onScale parses.
		this.rangeStartBox = formRow.addTextInput(2, (String)this.getValue2("kRangeStart"), (ValueChangeListener) (x) -> { putValue("kRangeStart", (String)x); });
		formRow.addLabelWithFlag(2, Messages.getMessage("General.range_to"), true);
		this.rangeEndBox = formRow.addTextInput(3, (String)this.getValue2("kRangeEnd"), (ValueChangeListener) (x) -> { putValue("kRangeEnd", (String)x); });
		// Runs once at build time, so blank bounds show the current type's limits at once, for
		// example "-100.0" and "100.0".
		this.updateRangeFields();
				
		return formRow;
	}
	
	/**
	 * Fills only bound fields that are blank and never overwrites typed bounds. It returns early
	 * until createConnectorPane has stored both boxes, and the show-codes-as-tags preference
	 * decides which editor type each box is treated as.
	 */
	private void updateRangeFields() {
		if ((this.rangeStartBox == null) || (this.rangeEndBox == null)) {
			return;
		}
		
		String itemName = typeName((int) getValue2("kT"));
		double safeMin = -100;
		double safeMax = 100;
		
		if (itemName.equalsIgnoreCase("Exposure")) {
			safeMin = -5.0;
			safeMax = 5.0;
		}
		
		
		String sStart = (String)this.getValue2("kRangeStart");
		String sEnd = (String)this.getValue2("kRangeEnd");
		
		try {
			double tmpA = Double.parseDouble(sStart);
		} catch(Exception ex) {
		}

		try {
			double tmpB = Double.parseDouble(sEnd);
		} catch(Exception ex) {
		}		
		
		if ((sStart == null) || sStart.isBlank()) {
			if (Pref.getInstance().getShowCodesAsTags()) {
				TemplateEditor tt = (TemplateEditor)rangeStartBox;
				tt.setValue("" + safeMin);
			} else {
				PickerField tt = (PickerField)rangeStartBox;
				tt.setText("" + safeMin);
			}			
		}

		if ((sEnd == null) || sEnd.isBlank()) {
			if (Pref.getInstance().getShowCodesAsTags()) {
				TemplateEditor tt = (TemplateEditor)rangeEndBox;
				tt.setValue("" + safeMax);
			} else {
				PickerField tt = (PickerField)rangeEndBox;
				tt.setText("" + safeMax);
			}
		}
	}	
	
	/**
	 * Exposure gets 0.01 and every other type 1.0.
	 */
	private void refreshRangeScale() {
		String itemName = typeName((int) getValue2("kT"));
		if (itemName.equalsIgnoreCase("Exposure")) {
			this.putValue("kRangeScale", 0.01);
		} else {
			this.putValue("kRangeScale", 1.0);
		}
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		return createControls(w, marginTop, marginBottom, r, extra);	
	}
}
