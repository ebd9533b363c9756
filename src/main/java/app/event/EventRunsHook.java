package app.event;

import app.core.actions.Action;
import app.core.actions.Action2;
import app.frames.ResultListener;

import java.util.ArrayList;

/**
 * Editor callback for a global event: the result is written into the stored event with that id,
 * or into a new event when none is stored yet, which is then handed to onOk. A cancel does
 * nothing.
 */
abstract class EventRunsHook implements ResultListener {

	public abstract void onOk(GlobalEvent event);

	public abstract void save(GlobalEvent event);

	@Override
	public void onResult(int id, String name, Action2 eventAction, ArrayList<Action2> actions, ArrayList<Action2> cooldownActions,
			Action eventType, long cooldown, int extraId) {
		EventNode node = EventManager.getInstance().getRootFolder().findEventById(id);
		GlobalEvent event = (node != null) ? node.getEvent() : new GlobalEvent();
		event.setId(id);
		event.setName(name);
		event.setEventAction(eventAction);
		event.setActions(actions);
		event.setCooldownActions(cooldownActions);
		if (eventType != null) event.setCbeText(eventType.toString());
		event.setCooldown(cooldown);
		event.setExtraId(extraId);
		onOk(event);
	}

	@Override
	public void onCancel() {
	}
}
