/*
 * Called with the TagChip whose close button the user pressed.
 */
package app.core.ui;

public interface TagRemoveListener {
	
	public void onRemoveClicked(TagChip tagChip);

}
