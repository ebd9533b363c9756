/*
 * Selects the active tool by its id string. The constructor defaults kT to marqueeRectTool. The
 * combo shows PhotoshopTool.sortedTools, preselects the entry found in PhotoshopTool.allTools
 * under the stored id and saves the chosen tool's id back to kT. execute passes that id to
 * PhotoshopScriptBuilder.selectTool and sends the script with code 1009.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.photoshop.PhotoshopTool;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopSetCurrentToolAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public PhotoshopSetCurrentToolAction() {
		setProperty("kActionType", "PS_SET_CURRENT_TOOL"); 
		setProperty("kName", "PhotoShop Set Current Tool");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_current_tool"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "photoshop-set-tool");
		
		setValue("kT","marqueeRectTool");
	}
	
	@Override
	public void execute(StringMap vctx) {
		String tool = (String) getValue2("kT");
		String script = PhotoshopScriptBuilder.selectTool(tool);
		ActionSender.getInstance().send(1009, script);
	}
	
	public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row = new FormRow(this);
		
		row.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetCurrentToolAction.prefix"), true);
		
		// The stored id is the key into allTools. The listener writes back getId(), so the saved
		// value keeps that key form for the next lookup and for selectTool.
		row.addComboBox(3, PhotoshopTool.class, PhotoshopTool.allTools.get(getValue2("kT")), PhotoshopTool.sortedTools, (item)-> putValue("kT", ((PhotoshopTool) item).getId()));
		
		return row;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
				return buildSettings(w, marginTop, marginBottom, r, extra);
	}
	
	
}
