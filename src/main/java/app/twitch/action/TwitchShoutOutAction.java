/*
 * Sends a Twitch shout-out to a broadcaster given by login name or by user ID. The target template
 * is stored in "kI" and the input kind in "kT" (0 login, 1 ID). The constructor seeds both, and
 * the FormRow that createLabelPane builds once edits them. execute resolves placeholders, converts
 * a login to an ID through TwitchApi, calls sendShoutout and logs the error statuses it recognises
 * in the JSON reply.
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

import javafx.scene.layout.Pane;

import org.json.JSONObject;

public class TwitchShoutOutAction extends Action2 {
	public static String ACTION_TYPE = "KEY_TWITCH_SHOUTOUT_ACTION";
	public static final java.util.HashSet<java.lang.Integer> IS_ALLOWED_IN = new java.util.HashSet<>();

	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(5);
		IS_ALLOWED_IN.add(4);
	}

	public TwitchShoutOutAction() {
		setProperty("kActionType", ACTION_TYPE);
		setProperty("kName", "Twitch Shout Out");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_shoutout"));
		setProperty("kCI", Integer.valueOf(11));
		setProperty("kColorIndex", Integer.valueOf(10));
		setProperty("kIsEvent", Boolean.valueOf(false));
		setProperty("kIsEdit", Boolean.valueOf(false));
		setProperty("kIsOnHoldReady", Boolean.valueOf(false));
		setProperty("orderNr",Integer.valueOf(5));
		setProperty("link_ref", "twitch-shout-out");
		setValue("kI", "");
		// By default the input is read as a login name.
		setValue("kT", Integer.valueOf(0));
	}

	
	@Override
	public void execute(StringMap sm) {
		String rawInput = StateManager.resolvePlaceholders((String)getValue2("kI"), sm);
		int type = (Integer)getValue2("kT");
		String userId = rawInput;
		// Only a "kT" of 0 triggers a lookup, and the login is lowercased first; 1 or any other
		// value passes the resolved text through unchanged as the user ID.
		if (type == 0) {
			userId = TwitchApi.getUserIdFromLogin(userId.toLowerCase());
		}

		String response = TwitchApi.sendShoutout(userId);
		// A blank response is ignored; a body without "status" counts as 200, which matches no
		// case, so nothing is logged.
		if (!response.isBlank()) {
			try {
				JSONObject jsonObject = new JSONObject(response);
				int status  = jsonObject.optInt("status",200);
				String message = jsonObject.optString("message","");
				switch (status) {
					case 400: Logger.getInstance().logError("Twitch", "Sending Shout Out failed. Bad Request: " + message); break;
					// A 401 that names the shoutout scope only sends the scope-missing
					// notification and writes no log line; other 401s log the message. A missing
					// "message" makes getString throw, and the catch handles it.
					case 401: if (jsonObject.getString("message").contains("moderator:manage:shoutouts")) {
						TwitchApi.sendScopeMissingNotification();
					} else {
						Logger.getInstance().logError("Twitch", "Sending Shout Out failed. " + message);
					}
					break;
					case 403: Logger.getInstance().logError("Twitch", "Sending Shout Out failed. You are not allowed: " + message); break;
					case 429: Logger.getInstance().logError("Twitch", "Sending Shout Out failed. Too Many requests! : " + message); break;

				}
			} catch (Exception exception) {
				Logger.getInstance().logError("Twitch", "Sending Shout Out failed. Something went wrong: " + exception.getMessage());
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


		owner.addLabel(1, Messages.getMessage("TwitchShoutOutAction.prefix_broadcaster_id"));

		ArrayList<ChoiceItem> list = new ArrayList<>();
		list.add(new ChoiceItem(0, Messages.getMessage("TwitchShoutOutAction.option.loginname")));
		list.add(new ChoiceItem(1, Messages.getMessage("TwitchShoutOutAction.option.id")));

		// The chosen item's id is written straight back to "kT"; the text input stays visible
		// whatever kind is chosen.
		owner.addComboBox(2,  ChoiceItem.class, ChoiceItem.findById((int) getValue2("kT"), list), list, (v)-> {
			putValue("kT", ((ChoiceItem)v).getId());

		});
		// Each edit is stored in "kI" as raw template text.
		owner.addTextInput(3,  (String)getValue2("kI"), v-> putValue("kI",v));

		return owner;
	}

}
