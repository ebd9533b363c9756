/*
 * Turns Twitch Shield Mode on or off for a target given by login name, by raw user ID, or as the
 * connected channel. Its settings live in the value store: "kI" holds the input template, "kT" how
 * to read that input (0 login, 1 ID, 2 own channel) and "kS" the state (0 enable, 1 disable). The
 * constructor seeds these values and the FormRow from createLabelPane edits them. execute resolves
 * the input, turns it into a user ID, calls TwitchApi.setShieldMode and logs the error statuses it
 * recognises in the JSON reply.
 */
package app.twitch.action;

import app.core.controls.FormRow;
import app.core.actions.Action2;
import app.core.log.Logger;
import app.core.model4.ChoiceItem;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.TwitchApi;
import app.util.StateManager;

import java.util.ArrayList;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchSetShieldModeAction extends Action2 {
	public static String ACTION_TYPE = "TWITCH_SET_SHIELD_MODE_ACTION";
	public static final java.util.HashSet<java.lang.Integer> IS_ALLOWED_IN = new java.util.HashSet<>();
	/**
	 * Keeps the text-input box for "kI" so updateVisibility can hide it; it stays null until
	 * createLabelPane runs, and updateVisibility checks for that.
	 */
	private HBox optionsBox;

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchSetShieldModeAction() {
		setProperty("kActionType", ACTION_TYPE);
		setProperty("kName", "Twitch Shield Mode");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_shield_mode"));
		setProperty("kCI", Integer.valueOf(11));
		setProperty("kColorIndex", Integer.valueOf(10));
		setProperty("kIsEvent", Boolean.valueOf(false));
		setProperty("kIsEdit", Boolean.valueOf(false));
		setProperty("kIsOnHoldReady", Boolean.valueOf(false));
		setProperty("link_ref", "twitch-shield-mode");
		setValue("kI", "");		
		// By default the input is empty, "kT" is 2 (own channel) and "kS" is 0 (enable), so a new
		// action enables Shield Mode on the connected channel without any further input.
		setValue("kT", Integer.valueOf(2));
		setValue("kS", Integer.valueOf(0));
	}

	
	@Override
	public void execute(StringMap sm) {
		String rawInput = StateManager.resolvePlaceholders((String)getValue2("kI"), sm);
		int type = (Integer)getValue2("kT");
		int state = (Integer)getValue2("kS");
		String userId = rawInput;
		// A login is lowercased before the lookup, so "SomeName" is looked up as "somename". A
		// "kT" outside 0 to 2 matches no case and leaves the resolved input as the user ID.
		switch (type) {
			case 0: // login
				userId = TwitchApi.getUserIdFromLogin(userId.toLowerCase());
				break;

			case 1: //user ID - the input is used as the user ID directly.
				userId= rawInput;
				break;

			case 2: //myself
				userId = TwitchApi.getChannelId();
				break;

		}

		// A "kS" of 0 becomes true (enable); any other value, including 1, disables.
		String response = TwitchApi.setShieldMode(state == 0, userId);
		// A blank response logs nothing. Otherwise the body is parsed as JSON and a missing
		// "status" defaults to 200, which matches no case and stays silent.
		if (!response.isBlank()) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int status  = jsonObject.optInt("status",200);
				String message = jsonObject.optString("message","");
				switch (status) {
					case 400: Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. Bad Request: " + message); break;
					// A 401 whose message names the shield-mode scope sends the scope-missing
					// notification and logs an error; other 401s log the message. If "message" is
					// absent, getString throws and the catch below logs it.
					case 401: if (jsonObject.getString("message").contains("moderator:manage:shield_mode")) {
						TwitchApi.sendScopeMissingNotification();
						Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. Account does not have proper scopes authenticated. See Notification in Touch Portals notification area for more information.");
					} else {
						Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. " + message);
					}
							break;
					case 403: Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. You are not allowed: " + message); break;
					case 429: Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. Too Many requests! : " + message); break;

				}
			} catch (Exception exception) {
				Logger.getInstance().logError("Twitch", "Setting Shield Mode failed. Something went wrong: " + exception.getMessage());
			}
		}
	}


	/**
	 * Builds the form row shown for this action in the action list. The row is
	 * created once and reused afterwards.
	 *
	 * @return Pane the graphical control representing this action in Action list
	 */
	@Override
	public Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {

		if (owner != null)
			return owner;

		owner = new FormRow(this);


		ArrayList<ChoiceItem> stateList = new ArrayList<>();
		stateList.add(new ChoiceItem(0,  Messages.getMessage("General_enable")));
		stateList.add(new ChoiceItem(1,  Messages.getMessage("General_disable")));

		// Preselects the item whose id equals "kS" and writes the chosen id back on every change.
		owner.addComboBox(1,  ChoiceItem.class, ChoiceItem.findById((int)getValue2("kS"), stateList), stateList, (v)-> putValue("kS", ((ChoiceItem)v).getId()));

		owner.addLabel(2,  Messages.getMessage("TwitchSetShieldModeAction.prefix_for_user"));

		ArrayList<ChoiceItem> list = new ArrayList<>();
		list.add(new ChoiceItem(0,  Messages.getMessage("TwitchShoutOutAction.option.loginname")));
		list.add(new ChoiceItem(1,  Messages.getMessage("TwitchShoutOutAction.option.id")));
		list.add(new ChoiceItem(2,  Messages.getMessage("TwitchSetShieldModeAction.option.myself")));

		// Changing the input kind stores it and then re-runs updateVisibility, so the input box
		// appears or disappears at once.
		owner.addComboBox(2,  ChoiceItem.class, ChoiceItem.findById((int)getValue2("kT"), list), list, (v)-> {
			putValue("kT", ((ChoiceItem)v).getId());
			updateVisibility();
		});

		optionsBox = owner.addTextInput(2,  (String)getValue2("kI"), v-> putValue("kI",v));
	    // Runs once after the box exists, so a saved "kT" of 2 starts with the box hidden.
	    updateVisibility();

		owner.addLabel(3, "");


		return owner;
	}

	private void updateVisibility() {
		if (optionsBox != null) {
			// Setting managed to false as well as visible removes the box from layout, so it takes
			// up no space in the row.
			if ((int) getValue2("kT") == 2) { //hides the input field for myself
				optionsBox.setVisible(false);
				optionsBox.setManaged(false);
			} else {
				optionsBox.setVisible(true);
				optionsBox.setManaged(true);
			}
		}
	}

}
