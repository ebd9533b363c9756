/*
 * A Config that carries a page id and is labelled ON_PAGE_CHANGED_EVENT when constructed.
 */
package app.events.page;

import app.core.config.Config;

public class PageChangedEvent extends Config {
    private String pageId = "";
    public PageChangedEvent(String pageId) {
        this.setLabel("ON_PAGE_CHANGED_EVENT");
        this.pageId = pageId;
    }

    public String getPageId(){
        return pageId;
    }
}
