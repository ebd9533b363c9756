/*
 * Immutable event that carries whether a full refresh is wanted, plus an optional message that
 * stays empty when the one-argument constructor is used.
 */
package app.settings.events2;

public class RefreshEvent {

	private boolean fullRefresh = false;
	private String message = "";

	public RefreshEvent(boolean fullRefresh) {
		this.fullRefresh = fullRefresh;
	}

	public RefreshEvent(boolean fullRefresh, String message) {
		this.fullRefresh = fullRefresh;
		this.message = message;
	}

	public boolean getFullRefresh() {
		return fullRefresh;
	}

	public String getMessage() {
		return message;
	}
}
