/*
 * Event carrying one fixed flag: whether an overlay may close on focus loss.
 */
package app.ui.event;

public class DismissableEvent {
	
	private boolean dismissable = false;

	public DismissableEvent(boolean dismissable) {
		this.dismissable = dismissable;
	}
	
	public boolean isDismissable() {
		return dismissable;
	}
	
}
