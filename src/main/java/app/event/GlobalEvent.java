/*
 * Holds one global event: a trigger action, a main list of actions, a cooldown list of actions,
 * and settings such as the enabled flag, cooldown and an extra id. fromJson and toJson map the
 * event to a JSON object, with each action rebuilt by ActionFactory from its JSON text. Runtime
 * fields such as the trigger count, the last trigger time and the last execution state are not
 * written to JSON. assignNewId and makeUniqueName query the root folder from EventManager so that
 * ids and names stay distinct across the whole tree.
 */
package app.event;

import app.core.actions.Action2;
import app.core.actions.ActionFactory;
import app.core.log.Logger;
import app.core.model4.EventData;
import app.flow.browser.Flow;
import app.state.StateDef;
import app.util.ThreadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalEvent {
	/**
	 * Outcome of the last trigger in this session: the flow ran, or the cooldown flow ran instead.
	 */
	public static final int EXECUTED = 1;
	public static final int REJECTED_COOLDOWN = 2;

	private int id;
	private String name;
	private ArrayList<Action2> actions = new ArrayList<>();
	private ArrayList<Action2> cooldownActions = new ArrayList<>();
	private Action2 eventAction;
	private boolean enabled = true;
	/**
	 * Defaults to an empty string, so toJson writes "" when no text was ever set.
	 */
	private String cbeText = "";
	private int extraId = -1;
	private int triggerCount = 0;
	/**
	 * Compared against System.currentTimeMillis in isOnCooldown, so it is in milliseconds; 0 means
	 * an event is never on cooldown.
	 */
	private long cooldown = 0;
	private long lastTriggered = 0;
	private int lastExecutionState = 0;
	
	public GlobalEvent() {
		
	}
	/**
	 * Keeps the given lists themselves rather than copies, so later changes by the caller show up
	 * in this event.
	 */
	public GlobalEvent(int id, String name, Action2 ev, ArrayList<Action2> actions, ArrayList<Action2> coolDownActions) {
		this.id = id;
		this.name = name;
		eventAction = ev;
		this.actions = actions;
		cooldownActions = coolDownActions;
	}
	/**
	 * Keys that are absent keep their defaults. Null entries in "flow" or "cooldownflow" are
	 * logged with their index and skipped, and a value of the wrong type makes getInt, getString
	 * or getLong throw.
	 */
	public static GlobalEvent fromJson(JSONObject json) {
		GlobalEvent event = new GlobalEvent();
		
		if (json.has("id")) event.setId(json.getInt("id"));
		if (json.has("name")) event.setName(json.getString("name"));
		if (json.has("flow")) {
			JSONArray a = json.getJSONArray("flow");
			if (a != null) {
				for (int i = 0; i < a.length(); i++)  {
					if (a.isNull(i)) {
						Logger.getInstance().logError("Events", "Event '" + json.optString("name") + "' has a NULL action on index " + i);
					} else {
						// Each action is handed to ActionFactory as JSON text, not as the
						// JSONObject itself.
						event.addAction(ActionFactory.createAction(a.getJSONObject(i).toString()));
					}
				}
			}
		}
		if (json.has("event")) {
			event.setEventAction(ActionFactory.createAction(json.getJSONObject("event").toString()));
		}
		if (json.has("isEnabled")) {
			event.setEnabled(json.getBoolean("isEnabled"));
		}
		if (json.has("cbe")) {
			event.setCbeText(json.getString("cbe"));
		}
		if (json.has("cooldown")) {
			event.setCooldown(json.getLong("cooldown"));
		}
		if (json.has("kQ")) {
			event.setExtraId(json.getInt("kQ"));
		}
		if (json.has("cooldownflow")) {
			JSONArray a = json.getJSONArray("cooldownflow");
			if (a != null) {
				for (int i = 0; i < a.length(); i++)  {
					if (a.isNull(i)) {
						Logger.getInstance().logError("Events", "Event '" + json.optString("name") + "' has a NULL action (on cooldown flow) on index " + i);
					} else {
						event.addCooldownAction(ActionFactory.createAction(a.getJSONObject(i).toString()));
					}
				}
			}
			
		}
		return event;
	}
	private void addCooldownAction(Action2 action) {
		cooldownActions.add(action);
	}
	private void addAction(Action2 action) {
		actions.add(action);
	}
	/**
	 * Every key is always written, lists even when empty, except "event", which appears only when
	 * a trigger action is set; a null cooldown list is written as an empty array.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("name", name);
		if (eventAction != null) {
			json.put("event", eventAction.toJson());
		}
		json.put("isEnabled", enabled);
		JSONArray a = new JSONArray();
		for (Action2 action : actions) {
			a.put(action.toJson());
		}
		json.put("flow", a);
		json.put("cbe", cbeText);
		json.put("cooldown", cooldown);
		json.put("kQ", extraId);
		
		a = new JSONArray();
		if (cooldownActions!=null) {
			for (Action2 action : cooldownActions) {
				a.put(action.toJson());
			}
		}
		json.put("cooldownflow", a);
		return json;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public ArrayList<Action2> getActions() {
		return actions;
	}
	public void setActions(ArrayList<Action2> actions) {
		this.actions = actions;
	}
	public ArrayList<Action2> getCooldownActions() {
		return cooldownActions;
	}
	public void setCooldownActions(ArrayList<Action2> cooldownActions) {
		this.cooldownActions = cooldownActions;
	}
	public Action2 getEventAction() {
		return eventAction;
	}
	public void setEventAction(Action2 eventAction) {
		this.eventAction = eventAction;
	}
	public int getExtraId() {
		return extraId;
	}
	public void setExtraId(int id) {
		extraId = id;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	/**
	 * Returns the count raised by incrementTriggerCount; it starts at zero for each new instance.
	 */
	public int getExecCount() {
		return triggerCount;
	}
	public void incrementTriggerCount() {
		triggerCount++;
	}
	public void setCbeText(String cbeText) {
		this.cbeText = cbeText;
	}
	public String getCbeText() {
		return cbeText;
	}
	public long getCooldown() {
		return cooldown;
	}
	public void setCooldown(long cooldown) {
		this.cooldown = cooldown;
	}
	public void setLastTriggered(long ts) {
		lastTriggered = ts;
	}
	public int getLastExecutionState() {
		return lastExecutionState;
	}
	public void setLastExecutionState(int state) {
		lastExecutionState = state;
	}
	/**
	 * With lastTriggered 10000 and cooldown 5000 this is true until the clock reaches 15000 ms;
	 * the default 0 for both fields gives false.
	 */
	public boolean isOnCooldown() {
		if (System.currentTimeMillis() < lastTriggered + cooldown) return true;
		return false;
	}
	@Override
	public String toString() {
		return name;
	}
	/**
	 * Gathers the main actions, then the cooldown actions, then the trigger action, which is
	 * wrapped in a one-element list so the same helper can take it.
	 */
	public ArrayList<EventData> collectActions(StateDef state) {
		ArrayList<EventData> entries = new ArrayList<>();
		entries.addAll(ThreadUtils.collectEntries(state, actions, 3, name, -1, -1));
		entries.addAll(ThreadUtils.collectEntries(state, cooldownActions, 3, name, -1, -1));
		ArrayList<Action2> dummy = new ArrayList<>();
		dummy.add(eventAction);
		entries.addAll(ThreadUtils.collectEntries(state, dummy, 3, name, -1, -1));
		return entries;
	}
	public ArrayList<EventData> collectActions(Flow flow) {
		ArrayList<EventData> entries = new ArrayList<>();

		entries.addAll(ThreadUtils.collectEntries(flow, actions, 3, name, -1, -1));
		entries.addAll(ThreadUtils.collectEntries(flow, cooldownActions, 3, name, -1, -1));
		ArrayList<Action2> dummy = new ArrayList<>();
		dummy.add(eventAction);
		entries.addAll(ThreadUtils.collectEntries(flow, dummy, 3, name, -1, -1));

		return entries;
	}
	/**
	 * Each key and value pair is applied to the main and cooldown actions but not to the trigger
	 * action; pairs run in HashMap order, which is not defined, and an empty map does nothing.
	 */
	public void applyReplacements(HashMap<String, String> map) {
		if (map.size() > 0) {
			for (Map.Entry<String,String> entry : map.entrySet()) {
				ThreadUtils.replaceIn(actions, entry.getKey(), entry.getValue());
				ThreadUtils.replaceIn(cooldownActions, entry.getKey(), entry.getValue());
			}
		}
		
	}
	/**
	 * Picks the smallest id, counting from 0, that is not used anywhere in the tree: with ids 0, 1
	 * and 3 in use it assigns 2.
	 */
	public void assignNewId() {
		int i = 0;
		while (EventManager.getInstance().getRootFolder().containsEventId(i)) i++;
		setId(i);
	}
	/**
	 * If "Alert" already exists, it tries "Alert - copy 1", then "Alert - copy 2", and so on until
	 * no event in the tree has that name, ignoring case.
	 */
	public void makeUniqueName() {
		String newName = getName().replace("- copy" , "");
		int i = 1;
		while (EventManager.getInstance().getRootFolder().hasEventNamed(newName)) {
			newName = getName().replace("- copy" , "") + " - copy " + i;
			i++;
		}
		setName(newName);
	}
}
