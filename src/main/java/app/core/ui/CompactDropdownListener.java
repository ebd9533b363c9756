/*
 * Called with the CompactDropdownField whose arrow button the user pressed.
 */
package app.core.ui;

public interface CompactDropdownListener {
	
	public void onClick(CompactDropdownField dropdownField);

}
