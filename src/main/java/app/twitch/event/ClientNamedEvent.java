package app.twitch.event;

import app.core.actions.Action2;
import app.core.config.Config;
import app.core.connection.ClientConnection;
import app.core.controls.FormRow;
import app.core.model4.Page;
import app.core.model4.StringMap;
import app.frames.Messages;
import app.twitch.event2.ClientEvent;

import java.util.HashSet;
import java.util.List;

/**
 * Event with no settings that fires on the client events of the given names, compared without
 * regard to case. Subclasses that match otherwise override runAction and createLabelPane.
 */
public abstract class ClientNamedEvent extends Action2{

	public static final HashSet<Integer> IS_ALLOWED_IN = new HashSet<Integer> ();
	static {
		IS_ALLOWED_IN.add(0);
		IS_ALLOWED_IN.add(1);
		IS_ALLOWED_IN.add(3);
	}

	private final String type;
	protected final String labelKey;
	private final List<String> names;

	protected ClientNamedEvent(String type, String name, String menuKey, String linkRef, String labelKey, String... names) {
		this.type = type;
		this.labelKey = labelKey;
		this.names = List.of(names);
		setProperty("kActionType", type);
		setProperty("kName", name);
		setProperty("kMN", Messages.getMessage(menuKey));
		setProperty("kCI", 11);
		setProperty("kColorIndex",0);
		setProperty("kIsEvent",true);
		setProperty("kIsEdit",false);
		setProperty("kIsOnHoldReady",false);
		setProperty("link_ref", linkRef);
	}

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
		if(config instanceof ClientEvent event) {
			for(String name : names) {
				if(event.getName().equalsIgnoreCase(name)) {
					return 1;
				}
			}
		}
		return 2;
	}

	@Override
	public javafx.scene.layout.Pane createLabelPane(int w, int marginTop, int marginBottom, int r, int extra) {
		FormRow pane = new FormRow(this);
		pane.addLabel(4, Messages.getMessage(labelKey));
		return pane;
	}

}
