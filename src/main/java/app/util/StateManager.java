/*
 * Holds in-memory state that flows can query and change. Named conditions are keyed by name
 * (case-insensitive) plus a `Coordinate`, and named string states are keyed by name. It also keeps
 * a history list. Changes made through `setCondition`, `toggleCondition` and `setState` are
 * announced as `StateChangeEvent`s on the `EventBusHolder` bus. The static `resolvePlaceholders`
 * expands tokens in text from the `StateRegistry`, recent Twitch chat, plugin states and the
 * last-subscriber states. Nothing is persisted; all lists live only as long as the single
 * instance.
 */
package app.util;

import app.core.model4.Coordinate;
import app.core.model4.Pair2;
import app.core.model4.Setting;
import app.core.model4.StringMap;
import app.core.log.Logger;
import app.core.state.AppStates;
import app.core.state.StateDefinition;
import app.core.state.StateHolder;
import app.core.state.StateSystem;
import app.core.state.event.StateChangeEvent;
import app.core.variables.StateRegistry;
import app.twitch.ChatMessage;
import app.twitch.TwitchApi;

import java.util.ArrayList;
import java.util.HashMap;

//This class will contain states for the app that can be referenced in the flows
public class StateManager {

	private static StateManager instance;

	private HashMap<String, String> values = new HashMap<String, String>();
	private ArrayList<Setting> conditions = new ArrayList<Setting>();
	private ArrayList<Pair2> states = new ArrayList<Pair2>();
	private ArrayList<String> history = new ArrayList<String>();

	private StateManager() {
		initialize();
	}

	public static StateManager getInstance() {
		if (instance == null) {
			synchronized (StateManager.class) {
				if (instance == null) {
					instance = new StateManager();
				}
			}
		}
		return instance;
	}

	private void initialize() {

	}

	/**
	 * Drops only an immediate repeat: the sequence "a", "a", "b", "a" is stored as "a", "b", "a".
	 */
	public void addHistory(String historyItem) {
		if ((history.size() > 0) && (history.get(history.size()-1).equals(historyItem))) {
			//We've already logged this item
			return;
		}

		history.add(historyItem);
	}

	/**
	 * Returns the stored flag for the first matching condition. An unknown condition is stored
	 * with `initialValue`, so the first caller's default sticks and later defaults are ignored.
	 */
	public boolean checkCondition(String condition, Coordinate coordinate, boolean initialValue) {
		for (Setting s : conditions) {
			Logger.dumpDebugInfo(s == null, condition, coordinate.toString(), initialValue);
			if (s != null) {
				Logger.dumpDebugInfo(s.getValue() == null, condition, coordinate.toString(), initialValue);
				if ((s.getValue().equalsIgnoreCase(condition)) && (s.getStore().sameAs(coordinate))) {
					return s.isEnabled();
				}
			}
		}
		//If we're here, we never found the value - so we'll add it.
		Setting s = new Setting();
		// The coordinate is copied so the stored key does not follow later changes to the caller's
		// object.
		s.setStore(coordinate.copy());
		s.setValue(condition);
		s.setEnabled(initialValue);
		Logger.dumpDebugInfo(s == null, condition, coordinate.toString(), initialValue);
		conditions.add(s);
		return initialValue;
	}

	public void setCondition(String condition, Coordinate coordinate, boolean value) {
		// Stays false for a new condition, so adding one with value true fires an event and adding
		// one with false does not.
		boolean initialValue = false;
		boolean changed = false;
		// Every matching entry is updated, as there is no break; `initialValue` ends up holding
		// the last match's previous flag.
		for (Setting s : conditions) {
			Logger.dumpDebugInfo(s == null, condition, coordinate.toString(), value);
			if ((s.getValue().equalsIgnoreCase(condition)) && (s.getStore().sameAs(coordinate))) {
				initialValue = s.isEnabled();
				s.setEnabled(value);
				changed = true;
			}
		}
		//If we're here, we never found the value - so we'll add it.
		if (!changed) {
			Setting s = new Setting();
			s.setStore(coordinate.copy());
			s.setValue(condition);
			s.setEnabled(value);
			Logger.dumpDebugInfo(s == null, condition, coordinate.toString(), value);
			conditions.add(s);
		}
		if (initialValue != value) {
			//Event bus trigger
			EventBusHolder.getBus().post(new StateChangeEvent(condition, coordinate, value));
		}
	}

	public boolean checkState(String state, String value, StringMap store) {
		//If the state does not contain $local{} we will check the main
		//states map
		if ((store == null) || (!state.contains("$local{"))) {
			for (Pair2 p : states) {
				if (p.getFirst().equalsIgnoreCase(state)) {
					return value.equalsIgnoreCase(p.getSecond());
				}
			}

			StateSystem sysState = StateSystem.getInstance();
			for (StateHolder sh : sysState.getAllStates()) {
				if (sh.getState().id.equalsIgnoreCase(state)) {
					if (sh.getValue() instanceof String) {
						return value.equalsIgnoreCase((String)sh.getValue());
					}
				}
			}

			return false;
		} else {
			String s = store.get(state);
			if (s != null) {
				return value.equalsIgnoreCase(s);
			}

			//If the state is in the local store but it's not defined,
			//the current value is 'false'
			return false;
		}
	}

	public String getState(String state) {
		// Returned for an unknown name, so callers cannot tell this text apart from a state really
		// holding it.
		String toreturn = "No state found...";
		for (Pair2 p : states) {
			if (p.getFirst().equalsIgnoreCase(state)) {
				return p.getSecond();
			}
		}

		return toreturn;
	}

	public void setState(String key, String value) {

			boolean found = false;
			String previous = "";
			for (Pair2 p : states) {
				if (p.getFirst().equalsIgnoreCase(key)) {
					previous = p.getSecond();
					p.setSecond(value);
					found = true;
					break;
				}
			}
			if (!found) {
				Pair2 p = new Pair2();

				p.setFirst(key);
				p.setSecond(value);

				states.add(p);
			}

		// Posted on every call, even when the value is unchanged.
		EventBusHolder.getBus().post(new StateChangeEvent(key, value));
	}

	/**
	 * Each `${twitch-chatN}` becomes the text of recent chat message N, and `${twitch-senderN}`
	 * becomes its user. Each `${value:id}` becomes that `StateSystem` state's value. A lookup that
	 * fails or finds nothing substitutes an empty string.
	 */
	public static String resolvePlaceholders(String input, StringMap currentStore) {
		String toreturn = StateRegistry.getInstance().resolveText(input, currentStore);

		if (toreturn.contains("${twitch-chat")) {
			try {

				// For "Hi ${twitch-chat0}!", start is 3, the `}` is at 14 in the tail, and the
				// index text is "0". Setting `from` past the inserted message keeps a message that
				// itself contains the token from being expanded again.
				int from = 0;
				while (toreturn.indexOf("${twitch-chat", from) >= 0) {
					int start = toreturn.indexOf("${twitch-chat",from);
					String tmp = toreturn.substring(start);
					int end = tmp.indexOf("}");
					String index = tmp.substring("${twitch-chat".length(), end);
					String replacement = "";
					try {
						ChatMessage cm = TwitchApi.getRecentChatMessage(Integer.parseInt(index));
						if (cm != null) {
							replacement = cm.getMessage();
						}
					} catch (Exception e) { }
					toreturn = toreturn.substring(0, start) + replacement + toreturn.substring(start + end + 1);
					from = start + replacement.length();
				}
			} catch (Exception ex) {
				Logger.getInstance().logError("State System", "Trying to apply Twitch Chat message conversion but failed: " + ex.getLocalizedMessage());
			}
		}

		if (toreturn.contains("${twitch-sender")) {
			try {

				// Rescans from the start each time and replaces every copy of the same token at
				// once.
				while (toreturn.contains("${twitch-sender")) {
					int start = toreturn.indexOf("${twitch-sender",0);
					String tmp = toreturn.substring(start);
					int end = tmp.indexOf("}");
					String index = tmp.substring("${twitch-sender".length(), end);
					String replacement = "";
					try {
						ChatMessage cm = TwitchApi.getRecentChatMessage(Integer.parseInt(index));
						if (cm != null) {
							replacement = cm.getUser();
						}
					} catch (Exception e) { }
					toreturn = toreturn.replace("${twitch-sender" + index + "}", replacement);
				}
			} catch (Exception ex) {
				Logger.getInstance().logError("State System", "Trying to apply Twitch Chat sender conversion but failed: " + ex.getLocalizedMessage());
			}
		}


		if (toreturn.contains("${value:")) {
			try {

				int from = 0;
				while (toreturn.indexOf("${value:", from) >= 0) {
					int start = toreturn.indexOf("${value:",from);
					String tmp = toreturn.substring(start);
					int end = tmp.indexOf("}");
					String index = tmp.substring("${value:".length(), end);
					String replacement = "";
					StateHolder sh = StateSystem.getInstance().getState(index);
					if (sh != null) {
						// A state holding a non-String value throws here, and the outer catch
						// stops expanding the remaining `${value:` tokens.
						replacement = (String)sh.getValue();
					}
					toreturn = toreturn.substring(0, start) + replacement + toreturn.substring(start + end + 1);
					from = start + replacement.length();
				}
			} catch (Exception ex) {
				Logger.getInstance().logError("State System", "Trying to apply plugin state conversion but failed: " + ex.getLocalizedMessage() + " -- Happens in: " + toreturn.replace("\r\n", " ").replace("\n", " "));
			}
		}

		toreturn = replaceVariable(toreturn, AppStates.lastNewSub);
		toreturn = replaceVariable(toreturn, AppStates.lastSubGifter);
		toreturn = replaceVariable(toreturn, AppStates.lastResub);

		return toreturn;
	}

	/**
	 * Replaces every occurrence of the definition's code with its current value as text. A failure
	 * is printed and leaves the input as it was.
	 */
	private static String replaceVariable(String input, StateDefinition state) {
		if (input.contains(state.code)) {
			try {
				return input.replace(state.code, ""+StateSystem.getInstance().getState(state.id).getValue());
			} catch (Exception ex) {
				System.out.println("STATE PARSING ERROR (A): " + ex);
			}
		}

		return input;
	}

	public void toggleCondition(String condition, Coordinate coordinate) {
		boolean found = false;
		// An unknown condition starts as true, as if toggled from false, and an event is posted in
		// every case.
		boolean state = true;
		for (Setting s : conditions) {
			if ((s.getValue().equalsIgnoreCase(condition)) && (s.getStore().sameAs(coordinate))) {
				state = !s.isEnabled();
				s.setEnabled(state);
				found = true;
			}
		}
		//If we're here, we never found the value - so we'll add it.
		if (!found) {
			Setting s = new Setting();
			s.setStore(coordinate.copy());
			s.setValue(condition);
			s.setEnabled(state);
			Logger.dumpDebugInfo(s == null, condition, coordinate.toString(), state);
			conditions.add(s);
		}
		//Event bus trigger
		EventBusHolder.getBus().post(new StateChangeEvent(condition, coordinate, state));
	}

}
