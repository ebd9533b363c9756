/*
 * Defines an action that sends an arbitrary OBS request built from three stored values: "kOR" is
 * the request type, "kOI" is the request id and "kOD" is the JSON payload text. The editor rows
 * write each edit straight back into these values through putValue. getDefaultName turns the
 * values into a three-line summary. When the action runs, execute resolves placeholders against
 * the run-time properties, wraps the results in an ObsMessage and queues it with
 * ObsManager.sendRequestLater.
 */
package app.obs.action;

import app.obs2.ObsManager;
import app.obs.items.ObsMessage;
import app.core.controls.FormRow;
import app.core.controls.HeightListener;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.util.StateManager;

import java.util.HashSet;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.json.JSONObject;

public class ObsCustomRequestAction extends Action2 {
	public final static HashSet<Integer> IS_ALLOWED_IN = new HashSet<>();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public ObsCustomRequestAction() {
		super();
		setProperty("kActionType", "OBS_CUSTOM_REQUEST_ACTION");
		setProperty("kName", "OBS Custom Request");
		setProperty("kMN", Messages.getMessage("TouchObjectFrame.MenuItem_obs_custom_request"));
		setProperty("kCI", 6);
		setProperty("kColorIndex", 9);
		setProperty("kIsEvent", false);
		setProperty("kIsEdit", false);
		setProperty("kIsOnHoldReady", false);
		setProperty("link_ref", "obs_custom_request_action");

		// A new action starts with all three values empty, so getDefaultName shows the placeholder
		// texts until the user edits the action.
		setValue("kOR", "");
		setValue("kOI", "");
		setValue("kOD", "");
	}

	@Override
	public String getDefaultName() {
		String request = (String) getValue2("kOR");
		if (request == null || request.isBlank()) {
			request = "<No Request Specified>";
		}
		// Unlike the request and data, a null id is not replaced, so string concatenation prints
		// it as "Id null".
		String requestId = (String) getValue2("kOI");

		String customData = (String) getValue2("kOD");
		if (customData == null || customData.isBlank()) {
			customData = "<No Data Specified>";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Custom OBS Request: -> " + request + "\n");
		// Each continuation line is padded with 52 spaces. For example, request "GetVersion", id
		// "1" and blank data give "Custom OBS Request: -> GetVersion", then 52 spaces and "Id 1",
		// then 52 spaces and "Data: <No Data Specified>".
		for (int i = 0; i < 52; i++) {
			sb.append(" ");
		}
		sb.append("Id " + requestId + "\n");
		for (int i = 0; i < 52; i++) {
			sb.append(" ");
		}
		sb.append("Data: " + customData);

		return sb.toString();
	}

	@Override
	public void execute(StringMap properties) {
		// The id always carries the "tpc_" prefix, even when the stored id is blank.
		String id = "tpc_" + StateManager.resolvePlaceholders((String) getValue2("kOI"), properties);

		String requestType = StateManager.resolvePlaceholders((String) getValue2("kOR"), properties);
		// The check runs after placeholder resolution, so a placeholder that resolves to blank
		// also stops the send, with an error logged and no message queued.
		if (requestType == null || requestType.isBlank()) {
			Logger.getInstance().logError("OBS", "Cannot send Custom Request because the request is empty");
			return;
		}

		// The payload starts as an empty object. Blank data, or text that fails to parse, still
		// sends the request, just with an empty payload.
		JSONObject data = new JSONObject();
		String unresolvedData = (String) getValue2("kOD");
		
		String customData = StateManager.resolvePlaceholders(unresolvedData, properties);
		if (customData != null && !customData.isBlank()) {
			try {
				data = new JSONObject(customData);
			} catch (Exception e) {
				// A parse failure is only logged and execution continues. It does not abort the
				// request.
				Logger.getInstance().logError("OBS", "Your Custom Request data is not proper JSON. Error: " + e.getMessage());
			}
		}

		ObsMessage msg = new ObsMessage(requestType, data, id);
		// The message is handed to ObsManager to send later rather than being sent within this
		// call.
		ObsManager.getInstance().sendRequestLater(msg);
	}

	@Override
	public Pane createLabelPane(int width, int marginTop, int marginBottom, int radiusTop, int radiusBottom) {
		// Unlike the media actions, this pane is not cached, so each call builds new rows from the
		// current values. The size and radius arguments do not affect the layout.
		HBox hbox = new HBox();
		VBox vbox = new VBox();
		hbox.getChildren().add(vbox);

		// The rows are stacked in a fixed order: request type, then id, then data.
		buildRequestTypeRow(vbox);
		buildRequestIdRow(vbox);
		buildDataRow(vbox);

		return hbox;
	}

	private void buildRequestTypeRow(VBox parent) {
		FormRow requestRow = new FormRow(this, 1, true);
		requestRow.addLabelWithFlag(2, Messages.getMessage("ObsRawRequestAction.prefix_request_type"), true);
		requestRow.addTextInput(3, (String) getValue2("kOR"), (newVal) -> {
			putValue("kOR", (String) newVal);
		});

		parent.getChildren().add(requestRow);
	}

	private void buildRequestIdRow(VBox parent) {
		FormRow idRow = new FormRow(this, 3, true);
		idRow.addLabelWithFlag(2, Messages.getMessage("ObsRawRequestAction.prefix_request_id"), true);
		idRow.addTextInput(3, (String) getValue2("kOI"), (newVal) -> {
			putValue("kOI", (String) newVal);
		});

		parent.getChildren().add(idRow);
	}

	private void buildDataRow(VBox parent) {
		FormRow dataRow = new FormRow(this, 2, false);

		dataRow.addLabelWithFlag(1, Messages.getMessage("ObsRawRequestAction.prefix_data"), true);
		// The data row uses an expandable field so that multi-line JSON can be typed. Each change
		// is stored as raw text and only parsed at execute time.
		dataRow.addExpandableField(3, (String) getValue2("kOD"), (newVal) -> {
			putValue("kOD", (String) newVal);
		}, (HeightListener) (height) -> {
			// height changes are ignored
		}, true);

		parent.getChildren().add(dataRow);
	}
}
