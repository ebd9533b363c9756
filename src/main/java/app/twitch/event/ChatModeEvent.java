package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Event that fires when a chat mode is switched to the configured state. The chat client posts the
 * change as a Config labelled with the subclass's eventType; the subclass reads the state from it.
 */
public abstract class ChatModeEvent extends Action2{

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	private final String type;
	private final String labelKey;

	protected ChatModeEvent(String type, String name, String menuKey, String linkRef, String labelKey) {
		this.type = type;
		this.labelKey = labelKey;
		setProperty("kActionType", type);
		setProperty("kName", name);
		setProperty("kMN", Messages.getMessage(menuKey));
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", linkRef);

		// kC is the state to wait for: 0 means off and 1 means on.
		setValue("kC",1);
	}

	/**
	 * The mode state the config carries, or null when the config is not this mode's change.
	 */
	protected abstract Boolean stateOf(Config config);

	@Override
	public void execute(StringMap values) {
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// 1 means this event fires and 2 means it does not.
		Boolean state = stateOf(config);
		if(state != null && type.equals(config.getLabel())) {
			if(state == ((int)getValue2("kC") == 1)) {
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
		pane.addLabel(1, Messages.getMessage(labelKey));
		pane.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int)getValue2("kC"), states), states,(value) -> putValue("kC", ((ChoiceItem) value).getId() ));
		return pane;
	}

}
