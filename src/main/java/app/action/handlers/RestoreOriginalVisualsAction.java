/*
 * Sends a button's saved visual settings back to the devices, restoring whichever of three groups
 * the user ticked: icon, text or background. The checkbox row from createControls stores the
 * ticked ids in the "kF" value. execute reads that value, loads the page by pageId and the
 * ButtonConfig at buttonPosition from PageManager, and adds payloads to a StateUpdateThread. Every
 * payload starts from createPageMessage, so all of them carry the same button coordinates and page
 * title. pageId and buttonPosition are plain fields and must be set through the setters before
 * execute.
 */
package app.action.handlers;

import app.core.actions2.StateUpdateThread;
import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ButtonConfig;
import app.core.model4.ChoiceItem;
import app.core.model4.Coordinate;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.core.pages.PageManager;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class RestoreOriginalVisualsAction extends Action2 {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(4);

	}

	private Coordinate buttonPosition = Coordinate.UNSET;
	private String pageId = "";

	public RestoreOriginalVisualsAction() {
		super();
		setProperty("kActionType", "VISUALS_RESTORE_ORIGINAL");
		setProperty("kName", "Restore Button Visuals");
		setProperty("kMN", Messages.getMessage("Action.visuals_restore_original_button_settings"));
		setProperty("kCI", 13);
		setProperty("kColorIndex", 17);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kISC", false);
		setProperty("link_ref", "");
		setProperty("orderNr", 8);
		// "kF" starts empty, so execute logs and returns until at least one option is ticked.
		setValue("kF", "");
	}

	/**
	 * Builds the part shared by every payload: type selects the update, and page.getTitle() names
	 * the target page.
	 */
	private JSONObject createPageMessage(String type, Page page) {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("btnX", this.buttonPosition.x);
		json.put("btnY", this.buttonPosition.y);
		json.put("pageTitle", page.getTitle());
		return json;
	}

	@Override
	public void execute(StringMap stateValues) {
		StateUpdateThread stateUpdateThread = new StateUpdateThread(null);
		// The thread is created before the checks but started only at the end, so any early return
		// below sends nothing.
		stateUpdateThread.setTargetId(pageId);
		String settings = (String) this.getValue2("kF");
		// The comma-stripping test treats a value such as "," as empty, the same as null or blank.
		if (settings == null || settings.isBlank() || settings.replace(",", "").isBlank()) {
			Logger.getInstance().logError("Visuals",
					"Cannot restore the button to its original settings as no settings are selected.");
			return;
		}
		Page currentPage = PageManager.getInstance().getPage(this.pageId);
		if (currentPage == null) {
			Logger.getInstance().logError("Visuals",
					"Cannot restore the button to its original settings as no Page information is present.");
			return;
		}

		ButtonConfig btn = currentPage.getButtonAt(buttonPosition);
		if (btn == null) {
			Logger.getInstance().logError("Visuals",
					"Cannot restore the button to its original settings as no Button information is present.");
			return;
		}

		// These are substring tests on the ids from createControls, so "0,2" restores icon and
		// background but not text.
		if (settings.contains("0")) {
			JSONObject payload = createPageMessage("updateButtonIcon", currentPage);
			if (btn.getIconFile() != null && !btn.getIconFile().trim().isEmpty()) {
				payload.put("btnIcon", btn.getIconFile());
			} else {
				// An empty or missing icon file is sent as a single space rather than an empty
				// string.
				payload.put("btnIcon", " ");
			}

			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonBgStretched", currentPage);
			payload.put("btnBgStretched", btn.isIconStretched());
			stateUpdateThread.addPayload(payload);
		}
		if (settings.contains("1")) {
			// The text group sends nine payloads in a fixed order, each carrying one property read
			// from ButtonConfig.
			JSONObject payload = createPageMessage("updateButtonTitle", currentPage);
			payload.put("btnTitle", btn.getTitle());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonFont", currentPage);
			payload.put("btnFont", btn.getFontFamily());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonTextPosition", currentPage);
			payload.put("btnTextPosition", btn.getTextPosition());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateTextColor", currentPage);
			payload.put("btnTextColor", btn.getTextColor().getRGB());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonTextAlignment", currentPage);
			payload.put("btnTextAlignment", btn.getTextAlignment());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonTextSize", currentPage);
			payload.put("btnTextSize", btn.getTextSize());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonTextOffset", currentPage);
			payload.put("btnTextOffset", btn.getTextOffset());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonHorizontalTextOffset", currentPage);
			payload.put("btnTextHorizontalOffset", btn.getTextHorizontalOffset());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateTextShadow", currentPage);
			payload.put("useTextShadow", btn.isTextShadow());
			stateUpdateThread.addPayload(payload);
		}
		if (settings.contains("2")) {
			// The background is restored with both gradient ends, transparency and direction, then
			// the corner rounding follows in a second payload.
			JSONObject payload = createPageMessage("updateButtonBackground", currentPage);
			payload.put("btnBgStart", btn.getBackgroundStart().getRGB());
			payload.put("btnBgEnd", btn.getBackgroundEnd().getRGB());
			payload.put("btnTransparency", btn.isTransparentBackground());
			payload.put("btnBgDir", btn.getBackgroundDirection());
			stateUpdateThread.addPayload(payload);

			payload = createPageMessage("updateButtonCorners", currentPage);
			payload.put("btnHasRoundedCorners", btn.isRoundedBackground());
			stateUpdateThread.addPayload(payload);
		}
		stateUpdateThread.start();

	}

	public HBox createControls(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow fRow = new FormRow(this);
		fRow.addLabelWithFlag(1, Messages.getMessage("RestoreOrignalVisualsAction.prefix"), false);
		ArrayList<ChoiceItem> c = new ArrayList<ChoiceItem>();
		// Ids 0, 1 and 2 are the digits execute looks for in "kF", so they must stay in step with
		// those checks.
		c.add(new ChoiceItem(0, Messages.getMessage("RestoreOrignalVisualsAction.option.icon")));
		c.add(new ChoiceItem(1, Messages.getMessage("RestoreOrignalVisualsAction.option.text")));
		c.add(new ChoiceItem(2, Messages.getMessage("RestoreOrignalVisualsAction.option.background")));
		// The callback writes the checkbox value straight into "kF" through putValue, which is
		// what execute later reads.
		fRow.addCheckBoxes(3, c, (String)this.getValue2("kF"),value -> putValue("kF", value));
		return fRow;
	}

	/**
	 * Set the Page Id
	 *
	 * @param pageId
	 *            the pageId to set
	 */
	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	/**
	 * Set the buttonPosition
	 *
	 * @param buttonPosition
	 *            the buttonPosition to set
	 */
	public void setButtonPosition(Coordinate buttonPosition) {
		this.buttonPosition = buttonPosition;
	}

	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		return createControls(w, marginTop, marginBottom, r, extra);
	}
}
