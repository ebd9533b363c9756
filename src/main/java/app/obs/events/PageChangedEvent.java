/*
 * Config carrying a page name under the fixed label ON_PAGE_CHANGED_EVENT; the constructor sets
 * the name once.
 */
package app.obs.events;

import app.core.config.Config;

public class PageChangedEvent extends Config {
	
	private String pageName = "";
		
	
	public PageChangedEvent(String pageName) {
		
		setLabel("ON_PAGE_CHANGED_EVENT");
		this.pageName = pageName;		
	}


	public String getPageName() {
		return pageName;
	}
}
