package app.util;

import com.google.common.eventbus.EventBus;

/**
 * Holds the EventBus instance
 *
 */
public class EventBusHolder {
	/**
	 * The shared event bus, created once and returned on request
	 */
	private static EventBus bus = new EventBus();

	/**
	 * Simply returns the Bus instance
	 *
	 * @return The Event Bus instance
	 */
	public static EventBus getBus() {
		// Every caller shares this one bus, so posting and registering in any class reach all
		// subscribers.
		return bus;
	}
}
