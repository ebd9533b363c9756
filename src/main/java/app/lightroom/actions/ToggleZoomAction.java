/*
 * Defines an action that, when executed, sends the fixed message "TZ|" through the shared
 * LightroomConnector instance and ignores the event details. The constructor registers the action
 * type key and a localized name, and the panel is a single flagged label. createLabelPane
 * delegates to buildPanel.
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

public class ToggleZoomAction extends Action2 {

	/**
	 * Static set filled once at class load; this class itself never reads it.
	 */
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ToggleZoomAction() {
		setProperty("kActionType", "LR_TOGGLE_ZOOM");
		setProperty("kName", Messages.getMessage("Lightroom.menu_item_toggle_zoom"));
		setProperty("kMN", Messages.getMessage("Lightroom.menu_item_toggle_zoom"));
		setProperty("kCI", 20);
		setProperty("kColorIndex", 15);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
	}

	@Override
	public void execute(final StringMap eventDetails) {
		// The code has nothing after the pipe, since this action carries no setting.
		LightroomConnector.getInstance().sendMessage("TZ|");
	}

	/**
	 * None of the five layout parameters is used; the row holds only the label.
	 */
	public HBox buildPanel(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow formRow = new FormRow(this);
		formRow.addLabelWithFlag(
			5,
			Messages.getMessage("LightroomToggleZoomAction.action_label_toggle_zoom"),
			true
		);
		return formRow;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return buildPanel(w, marginTop, marginBottom, r, extra);
	}
}
