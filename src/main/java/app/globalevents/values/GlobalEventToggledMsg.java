package app.globalevents.values;

/**
 * Posted when a global event is enabled or disabled; holds the event's id and the new enabled
 * flag; only the id has a getter.
 */
public class GlobalEventToggledMsg {

	private int eventId = -1;
	private boolean enabled = false;
	
	public GlobalEventToggledMsg(int eventId, boolean enabled) {
		this.eventId = eventId;
		this.enabled = enabled;
	}
	
	public int getEventId() {
		return this.eventId;
	}
	
}
