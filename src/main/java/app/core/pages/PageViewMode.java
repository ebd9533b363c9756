/*
 * Lists three page view modes; the enum holds no other data.
 */
package app.core.pages;

public enum PageViewMode {

    VIEW_FOR_PAGES_ONLY, VIEW_FOR_PAGES_AND_SPECIALS, VIEW_FOR_PAGES_AND_WILDCARD

}
