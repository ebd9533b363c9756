/*
 * Replaces the text of a text layer with the string stored under kTC. The settings row edits kTC
 * through a text input. execute resolves placeholders in that string against the execution
 * context, wraps it with PhotoshopScriptBuilder.setTextContents and sends it with code 1003.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.ValueChangeListener;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.photoshop.PhotoshopScriptBuilder;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopSetTextContentAction extends Action2 {
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	public PhotoshopSetTextContentAction() {
		setProperty("kActionType", "PS_SET_TEXT_LAYER_CONTENT");
		setProperty("kName", "PhotoShop Set Text Content");
		setProperty("kMN", Messages.getMessage("Action.photoshop_menuname_set_text"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "photoshop-set-text-layer");
		
		setValue("kTC","");
	}
	
	
	@Override
	public void execute(StringMap vctx) {
		String text = (String) getValue2("kTC");
		// Placeholders are resolved at execution, not when the text is typed, so the same stored
		// text can send different content on each run. There is no empty check, so an empty string
		// is still sent.
		String script = PhotoshopScriptBuilder.setTextContents(StateManager.resolvePlaceholders(text, vctx));
		ActionSender.getInstance().send(1003, script);
	}
	
	public HBox buildSettings(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row = new FormRow(this);
		
		row.addLabelWithFlag(1, Messages.getMessage("PhotoShopSetTextLayerContentAction.prefix"), true);

		// Each edit is written to kTC at once, and execute reads whatever is stored when it runs.
		row.addTextInput(3, (String) getValue2("kTC"), (ValueChangeListener) v-> putValue("kTC", v));
		
		return row;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildSettings(w, marginTop, marginBottom, r, extra);
	}
}
