/*
 * Callback receiving the index and button of a clicked choice.
 */
package app.core.model4;

import javafx.scene.control.Button;

public interface ButtonSelectListener {
	
	public void onNewInt(int selectedIndex, Button buttonClicked);

}
