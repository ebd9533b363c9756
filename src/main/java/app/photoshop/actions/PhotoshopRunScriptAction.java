/*
 * Runs a user-written script. The text stored under kS is edited in an expandable field, and at
 * execution its placeholders are resolved against the execution context before ActionSender sends
 * the text with code 9999. createLabelPane keeps references to its prefix label and text area so
 * the height listener can resize both when the field grows. Those references stay null until the
 * pane has been built.
 */
package app.photoshop.actions;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.controls.HeightListener;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.core.ui.InlineTextArea;
import app.frames.Messages;
import app.photoshop.ActionSender;
import app.util.StageControls;
import app.util.StateManager;
import app.util.ThreadUtils;

import java.util.HashSet;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class PhotoshopRunScriptAction extends Action2 {
	public static String scriptActionType = "RUN_PHOTOSHOP_SCRIPT_ACTION";
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * The label is kept so updateLabelOffsets can resize it, and it stays null until
	 * createLabelPane runs.
	 */
	private Label prefixLabel;
	
	/**
	 * This is set only when addExpandableField returns an InlineTextArea. Otherwise it stays null
	 * and is skipped when resizing.
	 */
	private InlineTextArea scriptControl;
	
	public PhotoshopRunScriptAction() {
		setProperty("kActionType", scriptActionType);
		setProperty("kName", "Run Apple Script");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_run_photoshop_script"));
		setProperty("kCI", 19);
		setProperty("kColorIndex", 7);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "run_custom_photoshop_script");
		
		setValue("kS","");
		
	}
	
	@Override
	public void execute(StringMap vctx) {
		String scriptTmp = (String) getValue2("kS");
		String script = StateManager.resolvePlaceholders(scriptTmp, vctx);
		
		// The empty check runs after placeholder resolution, so a script that resolves to nothing
		// is logged and not sent.
		if(ThreadUtils.isNullOrEmpty(script)) {
			Logger.getInstance().logError("Actions", "Cannot run an empty Photoshop script.");
			return;
		}

		// Platform line separators become plain newlines, so on Windows each \r\n is sent as \n.
		script = script.replace(System.lineSeparator(), "\n");
		ActionSender.getInstance().send(9999, script);
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow row = new FormRow(this);

		prefixLabel = row.addLabel(1, Messages.getMessage("PhotoshopCustomScriptAction.run_script_prefix"));

		HBox control = row.addExpandableField(3, (String) getValue2("kS"), v-> putValue("kS", v), (HeightListener) (newIndex)-> {
			updateLabelOffsets(newIndex);
		}, true);
		if(control instanceof InlineTextArea) {
			scriptControl = (InlineTextArea) control;
		}

		return row;
	}
	
	private void updateLabelOffsets(int newIndex) {
		// The label gets 13 more than the field height: a new height of 40 sets the label to 53
		// and the text area to 40.
		if(prefixLabel != null) StageControls.setNodeHeight(prefixLabel, (newIndex)+13);
		if(scriptControl != null) StageControls.setNodeHeight(scriptControl, (newIndex));
	}
}
