/*
 * Locks or unlocks the current Photoshop layer, depending on the boolean held under "kSB", which
 * defaults to false. execute sends the setLayerLocked script under code 1007 and then writes a
 * "Locked" or "Not Locked" text into the shared StateSystem so that other readers of
 * "ps_current_layer_lockedstate" see the new state. buildPanel offers a disable/enable combo box
 * whose callback stores the choice back into "kSB" as a boolean.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.core.state.StateSystem;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PsLockLayerAction extends Action2 {
	
	/**
	 * Shared across instances; holds 0, 1, 4 and 5 after the static block runs.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN=new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	
	public PsLockLayerAction() {

		setProperty("kActionType", "PS_LOCK_CURRENT_LAYER");
		setProperty("kName", "PhotoShop Lock Layer");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_lock_current_layer"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC",false);
    	setProperty("link_ref", "photoshop-set-lock");
		// Stored as a Boolean; execute and buildPanel both unbox it, so it must never be set to
		// null or to a non-Boolean value.
		setValue("kSB",false);
	}

	@Override
	public void execute(StringMap stateObj) {
		// Unboxing a null value here would throw NullPointerException, which is why the
		// constructor seeds "kSB".
		boolean lockVal=(Boolean) getValue2("kSB");
		

		ActionSender.getInstance().send(1007, PhotoshopScriptBuilder.setLayerLocked(lockVal));
		// The shared state is updated after send returns, with no check of Photoshop's reply, so
		// it reflects the requested state rather than a confirmed one.
		if (lockVal) {
			StateSystem.getInstance().setState("ps_current_layer_lockedstate","Locked");
		} else {
			StateSystem.getInstance().setState("ps_current_layer_lockedstate","Not Locked");			
		}

	}


	

	/**
	 * Choice ids encode the boolean: 0 means disable (false) and 1 means enable (true); the combo
	 * callback turns the chosen id back into id==1.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		
		ArrayList<ChoiceItem> lockChoices=new ArrayList<ChoiceItem>();
		lockChoices.add(new ChoiceItem(0,Messages.getMessage("General_disable")));
		lockChoices.add(new ChoiceItem(1,Messages.getMessage("General_enable")));
		
		
		FormRow row1 = new FormRow(this);
		// A new ChoiceItem is built to stand for the current selection, matching the entries in
		// lockChoices by id and text.
		row1.addComboBox(1, ChoiceItem.class, enableChoice((Boolean) getValue2("kSB")),lockChoices, (p) -> putValue("kSB",((ChoiceItem)p).getId()==1));
		
		// Adds the trailing text after the combo box in column 3.
		row1.addLabelWithFlag(3, Messages.getMessage("PhotoShopLockCurrentLayerAction.postfix"), true);
		
		return row1;
	}
	
	/**
	 * Builds a fresh ChoiceItem for the stored boolean, with ids and texts matching the
	 * lockChoices entries: true gives id 1 "enable", false gives id 0 "disable".
	 */
	private ChoiceItem enableChoice(boolean enabled) {
		ChoiceItem enableState;
		if (enabled) {
			enableState=new ChoiceItem(1, Messages.getMessage("General_enable"));
		} else {
			enableState=new ChoiceItem(0, Messages.getMessage("General_disable"));
		}
		return enableState;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The label pane is the editable row itself, so the combo box appears wherever the label
		// pane is shown.
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
	
}
