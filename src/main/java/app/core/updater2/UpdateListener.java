/*
 * Callback receiving the check result, remote version and changelog link.
 */
package app.core.updater2;

public interface UpdateListener {

	public void onResult(boolean hasUpdate, Version result, String strChangeLogLink);
}
