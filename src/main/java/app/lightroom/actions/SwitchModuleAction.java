/*
 * Switches Lightroom to another module. kV holds the id of an entry in LightroomConnector.modules,
 * picked through the combo in createControls, and execute resolves that id to its name and sends
 * "SM|<name>".
 */
package app.lightroom.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.IdItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.lightroom.LightroomConnector;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class SwitchModuleAction extends Action2
{
	/**
	 * Holds the ids 0, 1, 4 and 5, added once when the class loads.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static
	{
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public SwitchModuleAction()
	{
		super();
		
		this.setProperty("kActionType", "LR_CHANGE_MODULE");
		this.setProperty("kName", Messages.getMessage("Lightroom.switch_module"));
		this.setProperty("kMN", Messages.getMessage("Lightroom.switch_module"));
		this.setProperty("kCI", 0x14);
		this.setProperty("kColorIndex", 0x0F);
		this.setProperty("kIsEvent", false);
		this.setProperty("kIsEdit", false);
		this.setProperty("kISC", false);												
			
		// kV starts at id 1, so a new action targets whichever module has id 1 in
		// LightroomConnector.modules.
		this.setValue("kV", 0x01);
	}

	@Override
	public void execute(StringMap evalContext)
	{
		// Only the id is stored, so the name is looked up from the module list on every run.
		String modName = IdItem.getNameById((int) getValue2("kV"), LightroomConnector.modules);
		
		String sendString = "SM|" + modName;
		LightroomConnector.getInstance().sendMessage(sendString);
	}

	
	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {

		FormRow formRow = new FormRow(this);

		formRow.addLabelWithFlag(1, Messages.getMessage("LightroomChangeModuleAction.prefix_switch_module"), true);
		IdItem sel = IdItem.findById((int) getValue2("kV"), LightroomConnector.modules);
		// Selecting an entry stores its id, not its name, in kV.
		formRow.addComboBox(3, IdItem.class, sel, LightroomConnector.modules, (x) -> { putValue("kV", ((IdItem)x).getId()); });
		
		return formRow;
	}	
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra)
	{
		return createControls(w, marginTop, marginBottom, r, extra);		
	}	
}
