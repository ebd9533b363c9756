package app.core.dialogs;

/**
 * Receives the choice made in a TrustPromptWindow.
 */
public interface TrustListener {
	public void onTrustAlways();
	public void onAccept();
	public void onDecline();
}
