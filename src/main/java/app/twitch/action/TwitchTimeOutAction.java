/*
 * Configures and runs a Twitch moderation step that either starts or cancels a timeout on one
 * user. The constructor seeds defaults in the value map ("k1" target text, "k3" login-or-id
 * choice, "k2" start-or-cancel, "kTO" seconds, "kMSG" reason). createLabelPane binds editor
 * controls to those same keys, and execute reads them back at run time. execute resolves
 * placeholders, turns a login name into a user id through TwitchApi when needed, calls
 * TwitchApi.timeoutUser and logs known error statuses from the JSON reply. updateVisibility hides
 * the duration and reason controls while cancel is selected, and only acts once createLabelPane
 * has created them.
 */
package app.twitch.action;

import app.core.actions.Action2;
import app.core.controls.FormRow;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.ArrayList;
import java.util.HashSet;

import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchTimeOutAction extends Action2{
	
	public static String actionType = "KEY_TWITCH_TIMEOUT_ACTION";
	
	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}
	
	/**
	 * Static choice lists built once when the class loads; every instance's combo boxes show these
	 * same lists, and only the chosen item's id is stored in the value map.
	 */
	private static ArrayList<ChoiceItem> targetOptions = null ;
	private static ArrayList<ChoiceItem> startCancelOptions = null ;
	private static ArrayList<ChoiceItem> durationOptions = null ;
	
	static {
		// Id 0 is the login-name choice, which execute converts to a user id; id 1 means the text
		// is already an id and is passed through unchanged.
		targetOptions = new ArrayList<ChoiceItem>();
		targetOptions.add(new ChoiceItem(0, Messages.getMessage("Twitch.option.loginname")));
		targetOptions.add(new ChoiceItem(1, Messages.getMessage("Twitch.option.id")));

		startCancelOptions = new ArrayList<ChoiceItem>();
		startCancelOptions.add(new ChoiceItem(0, "Start Timeout"));
		startCancelOptions.add(new ChoiceItem(1, "Cancel Timeout"));

		// Ids are durations in seconds, stored as-is in "kTO". For example, 60*60 = 3600 is one
		// hour, 60*1440 = 86400 is one day, and 604800 = 7 × 86400 is one week.
		durationOptions = new ArrayList<ChoiceItem>();
		durationOptions.add(new ChoiceItem(1, "1 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(2, "2 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(3, "3 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(4, "4 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(5, "5 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(6, "6 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(7, "7 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(8, "8 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(9, "9 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(10, "10 "+Messages.getMessage("Time.seconds") ));
		durationOptions.add(new ChoiceItem(30, "30 "+Messages.getMessage("Time.seconds") ));
		
		durationOptions.add(new ChoiceItem(60, "1 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*2, "2 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*3, "3 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*4, "4 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*5, "5 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*10, "10 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*15, "15 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*20, "20 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*25, "25 "+Messages.getMessage("Time.minutes") ));
		durationOptions.add(new ChoiceItem(60*30, "30 "+Messages.getMessage("Time.minutes") ));
		
		durationOptions.add(new ChoiceItem(60*60, "1 hour" ));
		durationOptions.add(new ChoiceItem(60*120, "2 hours" ));
		durationOptions.add(new ChoiceItem(60*240, "4 hours" ));
		durationOptions.add(new ChoiceItem(60*480, "8 hours" ));
		durationOptions.add(new ChoiceItem(60*720, "12 hours" ));
		durationOptions.add(new ChoiceItem(60*1440, "1 day" ));
		durationOptions.add(new ChoiceItem(60*2880, "2 days" ));
		durationOptions.add(new ChoiceItem(60*4320, "3 days" ));
		durationOptions.add(new ChoiceItem(60*5760, "4 days" ));
		durationOptions.add(new ChoiceItem(60*7200, "5 days" ));
		durationOptions.add(new ChoiceItem(60*8640, "6 days" ));
		durationOptions.add(new ChoiceItem(604800, "1 week" ));
		durationOptions.add(new ChoiceItem(1209600, "2 weeks" ));

	}
		
	public TwitchTimeOutAction() {
		setProperty("kActionType", actionType);
		setProperty("kName","Twitch Time Out");
		
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_timeout_user") );
		setProperty("kCI", 11);
		setProperty("kColorIndex",10);
		setProperty("kIsEvent",false);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", "twitch-time-out");
		
		// Defaults line up with the option ids: login-name target, start timeout, and 10 seconds,
		// which is in durationOptions so the combo can preselect it.
		setValue("k3", 0);
		setValue("k1", "");
		setValue("k2", 0); // 0 = timeout, 1 = remove
		setValue("kTO", 10);
		setValue("kMSG", "");
		
	}

	@Override
	public void execute(StringMap values) {
		// Placeholders are resolved against this run's values on every call, so the same stored
		// target or reason can name a different user on each trigger.
		final String target = StateManager.resolvePlaceholders((String) getValue2("k1"),values);
		final int loginOrId = (int) getValue2("k3");
		final int timeoutOrCancel = (int) getValue2("k2"); // 0 = timeout, 1 = cancel timeout
		final int duration = (int) getValue2("kTO"); // duration in seconds
		final String reason = StateManager.resolvePlaceholders((String) getValue2("kMSG"),values);
		
		String userId = target;
		// Logins are lowercased before the lookup, so "SomeUser" and "someuser" resolve the same
		// way; with choice 1 the text is sent as the id untouched.
		if(loginOrId == 0) {
			userId = TwitchApi.getUserIdFromLogin(target.toLowerCase());
		}
		// The flag is true only for choice 0, which starts a timeout; duration and reason are
		// passed even when cancelling.
		final String response = TwitchApi.timeoutUser(userId, (timeoutOrCancel==0), duration, reason);
		
		// A blank reply produces no log entry at all.
		if(!response.isBlank()) {
			try {
				JSONObject responseJson = new JSONObject(response);
				// A reply without "status" counts as 200. Statuses not in the switch, 200
				// included, fall through silently, so only 400, 401, 403, 409 and 429 are logged.
				int status = responseJson.optInt("status", 200);
				String message = responseJson.optString("message", "");
				switch(status) {
					case 400:
						Logger.getInstance().logError("Twitch","Timeout user failed. Bad Request: "+message );
						break;
					case 401:
						// A 401 whose message names the moderator:manage:banned_users scope raises
						// the missing-scope notification instead of a log entry. getString throws
						// if "message" is absent, and that lands in the catch below.
						if(responseJson.getString("message").contains("moderator:manage:banned_users")) {
							TwitchApi.sendScopeMissingNotification();
						} else {
							Logger.getInstance().logError("Twitch","Timeout user failed. "+message );
						}
						break;
					case 403:
						Logger.getInstance().logError("Twitch","Timeout user failed. You are not allowed: "+ message);
						break;
					case 409:
						Logger.getInstance().logError("Twitch","Timeout user failed. Conflicting actions, please try again later.");
						break;
					case 429:
						Logger.getInstance().logError("Twitch","Timeout user failed. Too Many requests! : "+message );
						break;
				}
			}catch(Exception ex) {
				// Unparseable JSON or a missing key ends here as one generic log line instead of
				// propagating out of execute.
				Logger.getInstance().logError("Twitch","Timeout user failed. Something went wrong: "+ex.getMessage() );
			}
			
		}
	}

	/**
	 * These four controls are kept only so updateVisibility can toggle them; they stay null until
	 * createLabelPane runs.
	 */
	private Label arrowLabel = null; 
	private Label reasonLabel = null; 
	private ComboBox<ChoiceItem> durationCombo = null;
	@SuppressWarnings("unchecked")
	private HBox messageBox = null;
	
	@SuppressWarnings({ "unchecked" })
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		// The form row is built once and cached in owner, so later calls return the same controls
		// and listeners instead of creating duplicates.
		if (owner != null) return owner;
		owner = new FormRow(this);
		// Changing start/cancel stores the id and at once re-runs updateVisibility, so the row
		// reflects the new mode.
		owner.addComboBox(1, ChoiceItem.class, ChoiceItem.findById((int) getValue2("k2"), startCancelOptions), startCancelOptions, (value) -> {
			putValue("k2", ((ChoiceItem) value).getId());
			updateVisibility();
		});
		owner.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("k3"), targetOptions), targetOptions, (value) -> {
			putValue("k3", ((ChoiceItem) value).getId());
		});
		owner.addTextInput(2, (String) getValue2("k1"), (value) -> {
			putValue("k1", value);
		});
		arrowLabel = owner.addLabelWithFlag(2," -> ", true);
		durationCombo = owner.addComboBox(2, ChoiceItem.class, ChoiceItem.findById((int) getValue2("kTO"), durationOptions), durationOptions, (value) -> {
			putValue("kTO", ((ChoiceItem) value).getId());
		});
		reasonLabel = owner.addLabelWithFlag(2, Messages.getMessage("Twitch.timeout.lbl_reason"), true);
		messageBox = owner.addTextInput(2, (String) getValue2("kMSG"), (value) -> {
			putValue("kMSG", value);
		});
		owner.addLabelWithFlag(3,"",true);
		
		// Applies the stored mode on the first build, so an action saved as cancel opens with its
		// duration and reason controls hidden.
		updateVisibility();
		return owner;
	}
	/**
	 * Only durationCombo is null-checked. The other three are assigned in the same createLabelPane
	 * pass, so they are set whenever it is. setManaged(false) also drops each control from layout,
	 * so hidden controls leave no gap in the row.
	 */
	private void updateVisibility() {
		if(durationCombo!=null) {
			boolean cancelling = ((int)getValue2("k2") == 1);
			if(cancelling) {
				durationCombo.setVisible(false);
				durationCombo.setManaged(false);
				arrowLabel.setVisible(false);
				arrowLabel.setManaged(false);
				reasonLabel.setVisible(false);
				reasonLabel.setManaged(false);
				messageBox.setVisible(false);
				messageBox.setManaged(false);
			} else {
				durationCombo.setVisible(true);
				durationCombo.setManaged(true);
				arrowLabel.setVisible(true);
				arrowLabel.setManaged(true);
				reasonLabel.setVisible(true);
				reasonLabel.setManaged(true);
				messageBox.setVisible(true);
				messageBox.setManaged(true);
				return;
			}
		}
	}
}
