/*
 * Configures an action that sends the volume stored under "kV" to the XSplit controller when run.
 * Its settings live in the base class's property and value maps rather than in fields, and "kV"
 * starts at 100. Three pane builders share one cached FormRow: a slider from 0 to 100, a connector
 * label, or a slider from -20 to 20, and both sliders write "kV".
 */
package app.xsplit.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.ThreadUtils;
import app.xsplit.XSplitController;

import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

public class XSplitMicVolumeAction extends Action2 { 
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Set by onShow and cleared by onHide; onShow polls it every 50 ms.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	
	public XSplitMicVolumeAction() {
		setProperty("kActionType", "XSPLIT_SET_VOLUME_MIC_ACTION");
		setProperty("kName", "XSplit Mic Volume");
		setProperty("kMN", Messages.getMessage("Action.xsplit_set_volume_default_mic"));
		setProperty("kCI", 8);
		setProperty("kColorIndex", 18);
		setProperty("kIsEvent", false);// not an event..
		setProperty("kIsEdit", false);// not edit.
		setProperty("kIsOnHoldReady", false);// no hold..
		setProperty("kISC", false);
		setProperty("link_ref", "xsplit-set-volume-main-mic");
		// Default volume of 100, the top of the buildRow slider range.
		setValue("kV", 100);
	}

	@Override
	public void execute(StringMap context) {
		// Casts the stored value to int; both slider callbacks store int values.
		int volume = (int) getValue2("kV");
		XSplitController.getInstance().postMicVolume(volume);
	}

	@Override
	public String getHint() {
		return "xsplit_mic_volume_";
	}

	@Override
	public void onHide() {
		// Clearing the flag lets a waiting onShow loop exit within about 50 ms.
		running.set(false);
		super.onHide();
	}
	@Override
	public void onShow() {
		int value = (int) getValue2("kV");
		running.set(true);
		// blocks until onHide clears the flag
		while (running.get()) {
			ThreadUtils.sleep(50L);
		}
		super.onShow();
	}
	
	public HBox buildRow(int w, int marginTop, int marginBottom, int r, int extra) {
		// Returns the cached row if any builder already made one, so whichever of buildRow,
		// createConnectorPane and createExtraPane runs first fixes the row's contents.
		if(owner!=null) return owner;
		owner = new FormRow(this);
		owner.addLabelWithFlag(1, Messages.getMessage("XSplit.label_set_volume_of_default_mic"), true);
		owner.addSlider(2, (int) getValue2("kV"), 0, 100, 1, (val)->{
			putValue("kV", (int)val);
		});
		owner.addLabelWithFlag(3, "%", true);
		return owner;
	}

	@Override
	public Pane createConnectorPane() {
		if (owner != null) return owner;
		owner = new FormRow(this);
		// no controls on connector pane.
		owner.addLabelWithFlag(4, Messages.getMessage("XSplit.label_control_volume_of_default_mic"), true);
		return owner;
	}
	
	@Override
	public Pane createExtraPane() {
		if (this.owner != null) return this.owner;
		this.owner = new FormRow(this);
		this.owner.addLabelWithFlag(1, Messages.getMessage("XSplit.label_increase_volume_of_default_mic"), true);
		// This slider writes the same "kV" key that execute sends, but only within -20 to 20.
		this.owner.addSlider(2, (int) getValue2("kV"), -20, 20, 1, (val)->{
			putValue("kV", (int)val);
		});
		this.owner.addLabelWithFlag(3, "%", true);
		return this.owner;
	}
	
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return this.buildRow(w, marginTop, marginBottom, r, extra);
	}
}
