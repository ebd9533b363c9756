/*
 * Sends the fixed "RAT|" message through the LightroomConnector singleton whenever it runs,
 * ignoring evalContext. Its form row holds only a label, and createLabelPane returns that same
 * row.
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class ResetAllTransformationsAction extends Action2
{
	/**
	 * Holds the ids 0, 1, 4 and 5; unlike the develop adjustment actions, it does not include 6.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public ResetAllTransformationsAction()
	{
		super();
		
		this.setProperty("kActionType", "LR_RESET_ALL_TRANSFORMATIONS_ACTION");
		this.setProperty("kName", Messages.getMessage("Lightroom.menu_item_reset_all_transformations"));
		this.setProperty("kMN", Messages.getMessage("Lightroom.menu_item_reset_all_transformations"));
		this.setProperty("kCI", 0x14);
		this.setProperty("kColorIndex", 0x0F);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kISC", false);												
	}

	@Override
	public void execute(StringMap evalContext)
	{
		// The message keeps its trailing separator even though no argument follows it.
		String sendString = "RAT|";
		LightroomConnector.getInstance().sendMessage(sendString);
	}

	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {

		FormRow formRow = new FormRow(this);

		// The row has a single label and nothing to edit, because the action stores no values.
		formRow.addLabelWithFlag(5, Messages.getMessage("LightroomDevelopResetAllAdjustmentsAction.action_label_develop_reset_all_transformations"), true);
		
		return formRow;
	}	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		return createControls(w, marginTop, marginBottom, r, extra);		
	}	
}
