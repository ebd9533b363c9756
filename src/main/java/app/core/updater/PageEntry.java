/*
 * Holds a page's name, path, sort key, display label and tags, and orders entries by sort key,
 * ignoring case. compareTo casts its argument to PageEntry, so comparing with any other type
 * throws. setTags copies the given list into its own, while getTags returns that live internal
 * list.
 */
package app.core.updater;

import java.util.ArrayList;

public class PageEntry implements Comparable {

	private String name;
	private String path;
	private String sortKey;
	private String label;
	private ArrayList<String> tags = new ArrayList<>();
	
	public PageEntry(String name, String sortKey, String path) {
		this.name = name;
		this.sortKey = sortKey;
		this.path = path;
	}

	public String getName() {
		return name;
	}
	
	public String getPath() {
		return path;
	}

	public String getSortKey() {
		return sortKey;
	}

	public int compareBySortKey(PageEntry other) {
		return this.sortKey.compareToIgnoreCase(other.getSortKey());
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	public void setTags(ArrayList<String> tags) {
		this.tags.clear();
		this.tags.addAll(tags);
	}
	public ArrayList<String> getTags() {
		return tags;
	}

	@Override
	public int compareTo(Object o) {
		return compareBySortKey((PageEntry) o);
	}
	
}
