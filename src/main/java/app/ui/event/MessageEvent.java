/*
 * Immutable holder of one message string, fixed at construction.
 */
package app.ui.event;

public class MessageEvent {
	
	private String message;

	public MessageEvent(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
	
}
