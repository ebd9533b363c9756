package app.twitch.event;

import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.ChoiceItem;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;

import java.util.ArrayList;

/**
 * Event that fires when a chat mode is switched to the configured state. The chat client posts the
 * change as a Config labelled with the subclass's eventType; the subclass reads the state from it.
 */
public abstract class ChatModeEvent extends ClientNamedEvent{

	protected ChatModeEvent(String type, String name, String menuKey, String linkRef, String labelKey) {
		super(type, name, menuKey, linkRef, labelKey);

		// kC is the state to wait for: 0 means off and 1 means on.
		setValue("kC",1);
	}

	/**
	 * The mode state the config carries, or null when the config is not this mode's change.
	 */
	protected abstract Boolean stateOf(Config config);

	@Override
	public int runAction(Config config, Page page, int pageId, int colorIndex, StringMap values, ClientConnection connection) {
		// 1 means this event fires and 2 means it does not.
		Boolean state = stateOf(config);
		if(state != null && getType().equals(config.getLabel())) {
			if(state == ((int)getValue2("kC") == 1)) {
				return 1;
			}
		}
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		ArrayList<ChoiceItem> states = new ArrayList<ChoiceItem>();
		states.add(new ChoiceItem(0, Messages.getMessage("Generic.stopped") ));
		states.add(new ChoiceItem(1, Messages.getMessage("Generic.started") ));
		FormRow pane = new FormRow(this);
		pane.addLabel(1, Messages.getMessage(labelKey));
		pane.addComboBox(3, ChoiceItem.class, ChoiceItem.findById((int)getValue2("kC"), states), states,(value) -> putValue("kC", ((ChoiceItem) value).getId() ));
		return pane;
	}

}
