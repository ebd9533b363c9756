/*
 * Callback that receives the Theme chosen when the setup window's create button is pressed.
 */
package app.core.premade.ui;

import app.settings.Theme;

public interface SetupDoneListener {
	public void onButtonSetupDone(Theme entry);

}
