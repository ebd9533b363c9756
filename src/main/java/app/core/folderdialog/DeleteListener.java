/*
 * Callback for the delete dialog's cancel and chosen-path outcomes.
 */
package app.core.folderdialog;

public interface DeleteListener {

	public void onCancel();
	public void onDelete(String path);
}
