/*
 * Callbacks an icon pack card fires to show or delete its pack.
 */
package app.assets;

import app.core.model4.PluginInfo;

public interface IconPackListener {

	void onPackSelected(PluginInfo info);

	void onPackDeleted();

}
