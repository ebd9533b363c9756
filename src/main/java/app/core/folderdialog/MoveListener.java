/*
 * Callback for the move dialog's cancel and chosen-parent-path outcomes.
 */
package app.core.folderdialog;

public interface MoveListener {

	public void onCancel();
	public void onMove(String parentPath);
}
