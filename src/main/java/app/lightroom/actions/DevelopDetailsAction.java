/*
 * Sends one detail adjustment to Lightroom as an "IA<name>|<value>" message, where the name comes
 * from the LightroomConnector.detailItems entry whose id is stored in kT. execute parses the typed
 * kV text, and onScale maps a percentage onto the kRangeStart..kRangeEnd span. Both pass the
 * number through clampToRange, whose bounds depend on the selected item. createConnectorPane keeps
 * the range boxes in fields so that updateRangeFields can prefill empty bounds when the type
 * changes.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.IdItem;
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
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class DevelopDetailsAction extends Action2
{
	/**
	 * Filled once in the static block with the ids 0, 1, 4, 5 and 6; a HashSet keeps no order.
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
	
	/**
	 * Stays null until createConnectorPane stores the range row's boxes, and while it is null
	 * updateRangeFields does nothing.
	 */
	private HBox rangeStartBox = null;
	private HBox rangeEndBox = null;	
	
	public DevelopDetailsAction()
	{
		super();
		
		this.setProperty("kActionType", "LR_IMAGE_ADJUSTMENT_DEVELOP_DETAILS_ACTION");
		this.setProperty("kName", Messages.getMessage("Lightroom.adjust_develop_details"));
		this.setProperty("kMN", Messages.getMessage("Lightroom.adjust_develop_details"));
		this.setProperty("kCI", 0x14);
		this.setProperty("kColorIndex", 0x0F);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kISC", true);
			
		// kT holds an id from LightroomConnector.detailItems; kV holds raw text whose placeholders
		// are resolved only at execute time.
		this.setValue("kT", 0);								// Action-Type
		this.setValue("kV", "");	
		this.putValue("kRangeScale", 1.0);
	}
	

	/**
	 * The bounds follow the item selected in kT, matched case-insensitively, while itemName only
	 * appears in the log text: Sharpness allows 0 to 150, SharpenRadius 0.5 to 3.0, and every
	 * other item 0 to 100. For example, 180 on Sharpness is logged as too high and returns 150,
	 * and 0.2 on SharpenRadius returns 0.5.
	 */
	private double clampToRange(String itemName, double value) {
		double safeMin = 0.0;
		double safeMax = 100.0;
		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		
		// All values are supposed to be between 0 and 100 except for the sharpness and sharpening detail. 
		if (sel.getName().equalsIgnoreCase("Sharpness")) {
			safeMin = 0.0;
			safeMax = 150.0;
		} else if (sel.getName().equalsIgnoreCase("SharpenRadius")) {
			safeMin = 0.5;
			safeMax = 3.0;
		}
		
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
		
	@Override
	public void execute(StringMap evalContext) {
		String enteredValue = ThreadUtils.normalizeValue(StateManager.resolvePlaceholders((String) this.getValue2("kV"), evalContext));

		double value;
		try {
			// Text that is not a number is logged, and the method returns without sending
			// anything.
			value = Double.parseDouble(enteredValue);
		} catch (Exception e) {
			Logger.getInstance().logError("Lightroom", "The value for the Tone Color is not a number: " + enteredValue);
			return;
		}

		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		value = this.clampToRange(sel.getName(), value);
		
		if (sel != null && !sel.getName().isBlank()) 
		{
			// The clamped double is concatenated unrounded, so 42 goes out as "IASharpness|42.0".
			String sendString = "IA" + sel.getName() 
					+ "|" + value;
			LightroomConnector.getInstance().sendMessage(sendString);
		} 
		else 
		{
			Logger.getInstance().logError("Lightroom", "Could not set Developer Color Tone adjustment as the chosen type could not be determined.");
		}
	}

	
	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {
		
		FormRow formRow = new FormRow(this);

		formRow.addLabel(1, Messages.getMessage("LightroomAdjustImageDevelopDetailsAction.prefix_adjustment_type"));
		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		formRow.addComboBox(2, IdItem.class, sel, LightroomConnector.detailItems, (x) -> {  putValue("kT", ((IdItem)x).getId()); });
		
		formRow.addLabelWithFlag(2, Messages.getMessage("LightroomAdjustImageDeveloperAction.prefix_value"), true);
		formRow.addTextInput(3, (String)this.getValue2("kV"), (ValueChangeListener) (x) -> { putValue("kV", (String)x); });
		
		return formRow;
	}
	
	@Override
	public Pane createConnectorPane()
	{
		FormRow formRow = new FormRow(this);

		formRow.addLabel(1, Messages.getMessage("LightroomAdjustImageDevelopDetailsAction.connector_prefix_adjustment_type"));
		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		// Besides storing the new id, the listener refills any blank range bound with the new
		// item's limits.
		formRow.addComboBox(2, IdItem.class, sel, LightroomConnector.detailItems, (x) -> {  putValue("kT", ((IdItem)x).getId());  this.updateRangeFields(); });
		
		// The boxes are kept only when the row returns at least two of them.
		HBox[] rangeBoxes = formRow.addRangeRow(this);
		if (rangeBoxes.length > 1) {
			this.rangeStartBox = rangeBoxes[0];
			this.rangeEndBox = rangeBoxes[1];
		}
				
		return formRow;
	}	
	
	@Override
	public void onScale(double percentage) {
		
		double kRangeStart;
		double kRangeEnd;
		
		try {
			// Missing or unparsable range text falls back to 0 and 150, and an end that is not
			// above the start resets both.
			kRangeStart = Double.parseDouble((String)this.getValue2("kRangeStart"));
		} catch (Exception ex) {
			kRangeStart = 0.0;
		}
		
		try {
			kRangeEnd = Double.parseDouble((String)this.getValue2("kRangeEnd"));
		} catch (Exception ex) {
			kRangeEnd = 150.0;
		}	

		if (kRangeEnd <= kRangeStart) {
			kRangeStart = 0.0;
			kRangeEnd = 150.0;
		}
		
		// With the default 0..150 span, 40 percent gives 0 + 150 * 0.01 * 40 = 60.
		double computed = kRangeStart + ((kRangeEnd - kRangeStart) * 0.01 * percentage);
		
		// Clamp to the defined range.
		if (computed < kRangeStart) {
			computed = kRangeStart;
		}
		if (computed > kRangeEnd) {
			computed = kRangeEnd;
		}

		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		// The item limits apply after the range clamp, so 80 percent of 0..150 gives 120, which
		// goes out as 100 for an item limited to 0..100.
		double value = this.clampToRange(sel.getName(), computed);
		
		// Rounds to a whole number, except SharpenRadius, which goes out unrounded as in execute.
		String formatted = sel.getName().equalsIgnoreCase("SharpenRadius") ? String.valueOf(value)
				: new BigDecimal(value).setScale(0, RoundingMode.HALF_UP).toPlainString();

		// A rounded value of 59.5 becomes "60" through HALF_UP, and the message reads
		// "IASharpness|60".
		String sendString = "IA" + sel.getName() + "|" + formatted;
		LightroomConnector.getInstance().sendMessage(sendString);
	}
	
	/**
	 * Writes the selected item's limits only into bound fields that are blank, so typed bounds are
	 * kept; for Sharpness the blanks become "0.0" and "150.0". The show-codes-as-tags preference
	 * decides whether each box is treated as a TemplateEditor or a PickerField.
	 */
	private void updateRangeFields() {
		if ((this.rangeStartBox == null) || (this.rangeEndBox == null)) {
			return;
		}
		
		double safeMin = 0.0;
		double safeMax = 100.0;
		IdItem sel = IdItem.findById((int) getValue2("kT"), LightroomConnector.detailItems);
		
		if (sel.getName().equalsIgnoreCase("Sharpness")) {
			safeMin = 0.0;
			safeMax = 150.0;
		} else if (sel.getName().equalsIgnoreCase("SharpenRadius")) {
			safeMin = 0.5;
			safeMax = 3.0;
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
	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		return createControls(w, marginTop, marginBottom, r, extra);
	}
}
