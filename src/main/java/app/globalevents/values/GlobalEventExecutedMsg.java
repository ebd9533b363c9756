package app.globalevents.values;

/**
 * Posted when a global event has run; holds the event's id.
 */
public class GlobalEventExecutedMsg {
	
	private int eventId;
	
	public GlobalEventExecutedMsg(int eventId) {
		this.eventId = eventId;
	}
	
	public int getEventId() {
		return eventId;
	}
	
}
