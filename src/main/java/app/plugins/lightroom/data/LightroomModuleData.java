/*
 * Config carrying the active Lightroom module name, which LightroomModuleChangedEvent compares
 * case-insensitively with the selected module.
 */
package app.plugins.lightroom.data;

import app.core.config.Config;

public class LightroomModuleData extends Config {

	private String moduleName = "";
	

	public LightroomModuleData(String _moduleName) {

		moduleName = _moduleName;
	}
	
	
	public String getModuleName() {
		return moduleName;
	}
}
