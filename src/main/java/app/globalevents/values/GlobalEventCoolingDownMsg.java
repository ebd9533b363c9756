package app.globalevents.values;

/**
 * Posted when a global event was triggered while still cooling down; holds the event's id.
 */
public class GlobalEventCoolingDownMsg {
	
	private int eventId;
	
	public GlobalEventCoolingDownMsg(int eventId) {
		this.eventId = eventId;
	}
	
	public int getEventId() {
		return eventId;
	}
	
}
