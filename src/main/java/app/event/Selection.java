/*
 * Holds a GlobalEvent together with a StringMap; the constructor sets both once, either may be
 * null, and only getters expose them.
 */
package app.event;

import app.core.model4.StringMap;

public class Selection {

	private GlobalEvent target = null;
	private StringMap context = null;
	
	public Selection(GlobalEvent target, StringMap context) {
		this.target = target;
		this.context = context;
	}
	
	/**
	 * @return attached Event
	 */
	public GlobalEvent getTarget() {
		return target;
	}
	
	/**
	 * @return attached string map
	 */
	public StringMap getContext() {
		return context;
	}
	
}
