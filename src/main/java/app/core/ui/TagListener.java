/*
 * Receives remove requests and focus-loss value commits from a DynamicTagField.
 */
package app.core.ui;

public interface TagListener {
	
	public void onRemoveRequested(DynamicTagField tagChip);
	public void onValueCommitted(DynamicTagField tagChip, Object value);

}
