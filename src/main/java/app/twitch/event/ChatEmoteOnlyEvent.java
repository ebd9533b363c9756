package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.FollowersOnlyEvent;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Event that fires when the chat's emote-only mode is switched to the configured state. The chat client
 * posts the change as a FollowersOnlyEvent labelled with this eventType.
 */
public class ChatEmoteOnlyEvent extends Action2{

	public static String eventType = "TWITCH_CHAT_EMOTE_ONLY_EVENT";

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	public ChatEmoteOnlyEvent() {
		setProperty("kActionType", eventType);
		setProperty("kName", "On Chat Emote Only Event");
		setProperty("kMN", Messages.getMessage("Twitch.MenuItem_twitch_chat_emote_only_event"));
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", "twitch-chat-emote-only-event");

		// kC is the state to wait for: 0 means off and 1 means on.
		setValue("kC",1);
	}

	@Override
	public void execute(StringMap values) {
	}

	@Override
	public String getType() {
		return eventType;
	}

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// 1 means this event fires and 2 means it does not.
		if(config instanceof FollowersOnlyEvent event && eventType.equals(event.getLabel())) {
			if(event.isEnabled() == ((int)getValue2("kC") == 1)) {
				return 1;
			}
		}
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int x, int y, int id, int colorIndex, int columns) {
		ArrayList<ChoiceItem> states = new ArrayList<ChoiceItem>();
		states.add(new ChoiceItem(0, Messages.getMessage("Generic.stopped") ));
		states.add(new ChoiceItem(1, Messages.getMessage("Generic.started") ));
		FormRow pane = new FormRow(this);
		pane.addLabel(1, Messages.getMessage("OnTwitchChatEmoteOnlyEvent.event_label"));
		pane.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int)getValue2("kC"), states), states,(value) -> putValue("kC", ((ChoiceItem) value).getId() ));
		return pane;
	}

}
