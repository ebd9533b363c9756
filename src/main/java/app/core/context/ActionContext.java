package app.core.context;

/**
 * Where an action list is edited or run: a button press, button event, hold, range connector,
 * flow or global event.
 */
public enum ActionContext {
	FOR_BUTTON_PRESSED,
	FOR_BUTTON_EVENT,
	FOR_BUTTON_ONHOLD,
	FOR_RANGE_CONNECTORS,
	FOR_FLOWS,
	FOR_GLOBAL_EVENT_RUNS
}
