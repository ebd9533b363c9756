/*
 * Holds one ClientConnection target, readable only through getTarget.
 */
package app.core.model3;

import app.core.connection.ClientConnection;

public class TargetHolder {
	private ClientConnection target;
	
	public ClientConnection getTarget() {
		return target;
	}

}
