/*
 * Defines an event action that matches when Lightroom's active module equals, or differs from, a
 * chosen module. The constructor seeds two stored values, module (-1 for none) and comp (0 for
 * equal, 1 for not equal). buildControls edits them through two combo boxes, and runAction reads
 * them when a LightroomModuleData arrives. Both getNameText and runAction turn module ids into
 * names through LightroomConnector.modules.
 */
package app.lightroom.events;

import app.core.controls.FormRow;
import app.core.config.Config;
import app.core.actions.Action2;
import app.core.model4.ChoiceItem;
import app.core.model4.IdItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.connection.ClientConnection;
import app.frames.Messages;
import app.lightroom.LightroomConnector;
import app.plugins.lightroom.data.LightroomModuleData;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class LightroomModuleChangedEvent extends Action2 {

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}	
	
	/**
	 * Choice ids line up with the comp value: 0 selects the equality test in runAction and 1 the
	 * inequality test.
	 */
	private final static ArrayList<ChoiceItem> compareOptions;
	static {
		compareOptions = new ArrayList<ChoiceItem>();
		compareOptions.add(new ChoiceItem(Integer.valueOf(0), Messages.getMessage("Compare.is_equal") ));
		compareOptions.add(new ChoiceItem(Integer.valueOf(1), Messages.getMessage("Compare.is_not_equal") ));		
	}	
	
	
	public LightroomModuleChangedEvent() {
		
		setProperty("kActionType", "LIGHTROOM_MODULE_CHANGED");
		setProperty("kName", "When Lightroom active module changes");
		setProperty("kMN", Messages.getMessage("Lightroom.event.when_module_changed"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 0);
		setProperty("kIsEvent", true);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		
		putValue("module", -1);
		putValue("comp", 0);
	}

	
	@Override
	public String getNameText(int version) {
		
		// The cast unboxes the stored value, so it relies on an Integer having been stored, as the
		// constructor and the combo callback do.
		int moduleType = (Integer) getValue2("module");
		
		String nameText = "When Lightroom module changes to ";
		
		if(moduleType == -1) {
			nameText += "<Not Selected>";
		}
		else {
			nameText += IdItem.getNameById(moduleType, LightroomConnector.modules);
		}		
		
		return nameText;
	}

	
	@Override
	public String getType() {

		return "LIGHTROOM_MODULE_CHANGED";
	}


	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		return buildControls(w, marginTop, marginBottom, r, extra);
	}	
	

	public HBox buildControls(int w, int marginTop, int marginBottom, int r, int extra) {
		
		FormRow form = new FormRow(this);
		form.addLabelWithFlag(5, Messages.getMessage("LightroomModuleChangeEvent.prefix"), true);
		
		// The combo preselects the entry whose id matches the stored comp, and choosing another
		// entry writes its id straight back.
		form.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("comp"), compareOptions) , compareOptions, (selected) -> {
			putValue("comp", ((ChoiceItem)selected).getId());			
		});
		

		form.addComboBox(3, IdItem.class, IdItem.findById((int) getValue2("module") , LightroomConnector.modules) , LightroomConnector.modules, (selected) -> {
			putValue("module", ((IdItem)selected).getId());			
		});		
		
		return form;
	}

	@Override
	public void execute(StringMap bundle) {
		// do nothing
	}
	
	
	@Override
	public int runAction(Config data, Page page, int width, int height, StringMap bundle, ClientConnection client) {

		if(data instanceof LightroomModuleData) {
		
			int compare = (Integer) getValue2("comp");
			int selModule = (Integer) getValue2("module");

			// The comparison is by name, not id, so the selected id is first turned into its
			// module name.
			String moduleName = IdItem.getNameById(selModule, LightroomConnector.modules);
			
			// check if the current Module name equals the Module you want to check for
			LightroomModuleData currentModule = (LightroomModuleData) data;
			// Example: if the lookup yields Develop, the data carries develop and comp is 0, the
			// case-insensitive match returns 1; with comp 1 the second branch also fails and 2 is
			// returned.
			if(currentModule.getModuleName().equalsIgnoreCase(moduleName) && compare == 0) {
				// check for equality
				return 1;
			}
			else 
			if(!currentModule.getModuleName().equalsIgnoreCase(moduleName) && compare == 1) {
				// check for inequality
				return 1;
			}
			
		}
		else {
			return 2;
		}
		
		return 2;
	}	
}
