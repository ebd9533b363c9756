package app.event;

import app.core.model4.StringMap;

/**
 * Pairs an event with a string map context; both may be null.
 */
public class Selection {

	private Event2 target = null;
	private StringMap context = null;
	
	public Selection(Event2 target, StringMap context) {
		this.target = target;
		this.context = context;
	}
	
	/**
	 * @return attached Event
	 */
	public Event2 getTarget() {
		return target;
	}
	
	/**
	 * @return attached string map
	 */
	public StringMap getContext() {
		return context;
	}
	
}
