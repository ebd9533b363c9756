/*
 * Called with the DropdownField whose arrow button the user pressed.
 */
package app.core.ui;

public interface DropdownListener {
	
	public void onClick(DropdownField dropdownField);

}
