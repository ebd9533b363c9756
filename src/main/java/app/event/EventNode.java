/*
 * Holds a tree of event folders and leaves, where a node becomes a folder when it gains a child
 * through addChild and a leaf carries one GlobalEvent. The tree maps to and from JSON recursively:
 * toJson writes children for folders and the event object for leaves, and fromJson rebuilds
 * children through addChild. Search, count and collect methods walk the tree depth first and
 * return the first match in that order. createTreeItems and filterTree turn the subtree below this
 * node into JavaFX TreeItem lists for display. compareEntries orders folders before events, and
 * each group by name ignoring case.
 */
package app.event;

import app.core.log.Logger;
import app.core.model4.EventData;
import app.flow.browser.Flow;
import app.state.StateDef;

import java.util.ArrayList;
import java.util.Iterator;

import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a tree node that is either a folder holding child nodes or a leaf holding one GlobalEvent.
 */
public class EventNode implements Comparable {
	private String name;
	/**
	 * Set by addChild, addFolder, setFolder or fromJson; toJson and most walks branch on this flag
	 * rather than on whether event is set.
	 */
	private boolean folder = false;
	private GlobalEvent event = null;
	/**
	 * Null until the first addChild, so a folder with no children can still hold null here; most
	 * walks check for null before iterating.
	 */
	private ArrayList<EventNode> children;
	private int weight = 1;
	/**
	 * Only stored and returned in this class; it plays no part in the tree logic here.
	 */
	private int rowState = 0;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public boolean isFolder() {
		return folder;
	}
	public void setFolder(boolean folder) {
		this.folder = folder;
	}
	public GlobalEvent getEvent() {
		return event;
	}
	public void setEvent(GlobalEvent event) {
		this.event = event;
	}
	/**
	 * The list is created lazily and the node is marked as a folder on the first child; no
	 * duplicate check is made, so the same node or name can be added twice.
	 */
	public void addChild(EventNode child) {
		if (children == null) {
			setFolder(true);
			children = new ArrayList<>();
		}
		children.add(child);
		
	}
	public ArrayList<EventNode> getChildren() {
		return children;
	}
	/**
	 * Prints the serialized tree to standard error as well as returning it.
	 */
	public String dumpJson() {
		String json = toJson().toString();
		System.err.println(json);
		return json;
	}
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		json.put("name", name);
		json.put("isFolder", folder);
		// A folder always gets a "children" key, empty when the list was never created; a leaf
		// needs a non-null event, since its event is serialized unconditionally.
		if (folder) {
			JSONArray a = new JSONArray();;
			if (children != null) {
				for (EventNode entry : children) {
					a.put(entry.toJson());
				}
			}
			json.put("children", a);
		} else {
			json.put("eventObject", getEvent().toJson());
		}
		return json;
	}
	/**
	 * Fills this node in place: an "eventObject" key wins over "children", so a node with both
	 * keeps only its event. Null entries in the children array are logged and skipped, and parsed
	 * children are appended through addChild, which also marks this node as a folder.
	 */
	public void fromJson(JSONObject json) {
		name = json.optString("name");
		folder = json.optBoolean("isFolder", false);
		if (json.has("eventObject")) {
			event = GlobalEvent.fromJson(json.getJSONObject("eventObject"));
		} else if (json.has("children")) {
			JSONArray array = json.getJSONArray("children");
			for (int i = 0; i < array.length(); i++) {
				EventNode child = new EventNode();
				if (array.isNull(i)) {
					Logger.getInstance().logError("Events", "Found a NULL child? in " + name );
				} else {
					child.fromJson(array.getJSONObject(i));
					addChild(child);
				}
			}
		}
	}
	/**
	 * Recurses into folders and removes a matching leaf through the iterator, so the list is not
	 * modified behind the loop; it stops at the first match, so with duplicate ids only one leaf
	 * is removed.
	 */
	public boolean removeEventById(int id) {
		if (children != null) {
			Iterator<EventNode> it = children.iterator();
			while (it.hasNext()) {
				EventNode node = it.next();
				if (node.isFolder()) {
					if (node.removeEventById(id)) return true;
				} else if (node.getEvent().getId() == id) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The new folder is flagged before it is added, so it counts as a folder even while it has no
	 * children; sibling folders with the same name are allowed.
	 */
	public EventNode addFolder(String name) {
		EventNode folder = new EventNode();
		folder.name = name;
		folder.setFolder(true);
		addChild(folder);
		return folder;
	}
	/**
	 * Negating isFolder makes folders compare as false and events as true, and false sorts first:
	 * folder versus event gives false.compareTo(true) = -1, so the folder comes first. Ties fall
	 * back to the folder name or the event name, ignoring case.
	 */
	public int compareEntries(EventNode a) {
		int n = Boolean.valueOf(!isFolder()).compareTo(Boolean.valueOf(!a.isFolder()));
		if (n == 0) {
			if (isFolder()) {
				return getName().compareToIgnoreCase(a.getName());
			} else {
				return getEvent().getName().compareToIgnoreCase(a.getEvent().getName());
			}
		}
		return n;
	}
	/**
	 * A node that holds an event answers for itself only and never looks at its children.
	 */
	public boolean containsEventId(int id) {
		if (getEvent() != null) {
			if (getEvent().getId() == id) return true;
			else return false;
		}
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.containsEventId(id)) return true;
			}
		}
		return false;
	}
	/**
	 * Returns the leaf node, not the event, and only the first match in depth-first order.
	 */
	public EventNode findEventById(int id) {
		if (getEvent() != null) {
			if (getEvent().getId() == id) return this;
			return null;
		}
		if (children != null) {
			for (EventNode entry : children) {
				EventNode s = entry.findEventById(id);
				if (s != null) return s;
			}
		}
		return null;
	}
	/**
	 * Expects a path with a leading slash. For "/A/B": substring(1) is "A/B", so n = 1;
	 * substring(0, 2) is "/A", giving name "A", and the search recurses with "/B". The last
	 * segment "B" is matched among the direct children. Only folders match, ignoring case, and a
	 * non-folder of the same name is passed over.
	 */
	public EventNode findByPath(String path) {
		if (path == null || path.isBlank()) return null;
		if (children == null) return null;
		int n = path.substring(1).indexOf("/");
		if (n > -1) {
			String name = path.substring(0,n+1).replace("/", "");
			for (EventNode entry : getChildren()) {
				if (entry.getName().equalsIgnoreCase(name) && entry.isFolder()) {
					return entry.findByPath(path.substring(n + 1));
				}
			}
		} else {
			for (EventNode entry : getChildren()) {
				if (entry.getName().equalsIgnoreCase(path.replace("/","")) && entry.isFolder()) {
					return entry;
				}
			}
		}
		return null;
	}
	/**
	 * Not recursive; removes the first direct child that isSameAs matches and returns at once, so
	 * the for-each loop never continues over the changed list.
	 */
	public void removeChild(EventNode other) {
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isSameAs(other)) {
					children.remove(entry);
					return;
				}
			}
		}
	}
	/**
	 * Folders match by name ignoring case; leaves must match on both event id and event name.
	 */
	private boolean isSameAs(EventNode other) {
		if (isFolder()) {
			if (other.isFolder() && isFolder() && other.getName().equalsIgnoreCase(getName())) return true;
			return false;
		}
		if (event == null) return false;
		if (other.getEvent() == null) return false;
		if (other.isFolder() == isFolder() && getEvent().getId() == other.getEvent().getId() && getEvent().getName().equalsIgnoreCase(other.getEvent().getName())) {
			return true;
		}
		return false;
	}
	/**
	 * Names are lowercased before the contains test, so the filter matches case-insensitively only
	 * if it is already lower case. A folder whose name matches passes includeAll down, so its
	 * whole subtree is kept. A folder is kept only if at least one item survives below it, so
	 * empty folders disappear even with a blank filter.
	 */
	public ArrayList<TreeItem<EventNode>> filterTree(String filter, boolean includeAll) {
		ArrayList<TreeItem<EventNode>> items = new ArrayList<>();
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					TreeItem<EventNode> item = new TreeItem<EventNode>(entry);
					boolean includeChildren = false;
					if (entry.getName().toLowerCase().contains(filter) || filter.isBlank() || includeAll) includeChildren = true;
					ArrayList<TreeItem<EventNode>> children = entry.filterTree(filter, includeChildren);
					if (children.size() > 0) {
						item.getChildren().addAll(children);
						items.add(item);
					}
				} else {
					if (entry.getEvent().getName().toLowerCase().contains(filter) || filter.isBlank() || includeAll) {
						items.add(new TreeItem<EventNode>(entry));
					}
				}
			}
		}
		return items;
	}
	/**
	 * Builds folders only and starts each one expanded; leaves are skipped, and an empty folder is
	 * still listed.
	 */
	public ArrayList<TreeItem<EventNode>> createTreeItems() {
		ArrayList<TreeItem<EventNode>> items = new ArrayList<>();
		if (isFolder() && children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					TreeItem<EventNode> item = new TreeItem<EventNode>(entry);
					item.setExpanded(true);
					ArrayList<TreeItem<EventNode>> children = entry.createTreeItems();
					if (children.size() > 0) {
						item.getChildren().addAll(children);
					}
					items.add(item);
				}
			}
		}
		return items;
	}
	/**
	 * Splits the path the same way as findByPath, but the last segment drops its first character
	 * with substring(1) and is compared trimmed, so "/A" removes the first direct child folder
	 * named "a" in any case. An unmatched segment leaves the tree unchanged.
	 */
	public void removeByPath(String path) {
		if (path == null || path.isBlank()) return;
		int n = path.substring(1).indexOf("/");
		if (n > -1) {
			String name = path.substring(0,n+1).replace("/", "");
			for (EventNode entry : getChildren()) {
				if (entry.getName().equalsIgnoreCase(name) && entry.isFolder()) {
					entry.removeByPath(path.substring(n + 1));
					return;
				}
			}
		} else {
			Iterator<EventNode> it = getChildren().iterator();
			while (it.hasNext()) {
				EventNode entry = it.next();
				if (entry.isFolder() && entry.getName().trim().equalsIgnoreCase(path.substring(1).trim()))  {
					it.remove();
					return;
				}
			}
		}
	}
	/**
	 * Counts every non-folder child, including one whose event is null, which collectEvents would
	 * skip.
	 */
	public int countEvents() {
		int n = 0;
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					n += entry.countEvents();
				} else {
					n++;
				}
			}
		}
		return n;
	}
	public ArrayList<GlobalEvent> collectEvents() {
		ArrayList<GlobalEvent> entries = new ArrayList<>();
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					entries.addAll(entry.collectEvents());
				} else {
					if (entry.getEvent() != null) {
						entries.add(entry.getEvent());
					}
				}
			}
		}
		return entries;
	}
	public void setRowState(int n) {
		rowState = n;
	}
	public int getRowState() {
		return rowState;
	}
	/**
	 * Concatenates each event's entries in tree order, folders expanded where they sit.
	 */
	public ArrayList<EventData> collectActions(StateDef state) {
		ArrayList<EventData> entries = new ArrayList<>();
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					entries.addAll(entry.collectActions(state));
				} else {
					if (entry.getEvent() != null) {
						entries.addAll(entry.getEvent().collectActions(state));
					}
				}
			}
		}
		return entries;
	}
	public ArrayList<EventData> collectActions(Flow flow) {
		ArrayList<EventData> entries = new ArrayList<>();
		if (children != null) {
			for (EventNode entry : children) {
				if (entry.isFolder()) {
					entries.addAll(entry.collectActions(flow));
				} else {
					if (entry.getEvent() != null) {
						entries.addAll(entry.getEvent().collectActions(flow));
					}
				}
			}
		}
		return entries;
	}
	/**
	 * A leaf answers by its own event name ignoring case; a folder returns true if any descendant
	 * does.
	 */
	public boolean hasEventNamed(String name) {
		if (getEvent() != null) {
			return getEvent().getName().equalsIgnoreCase(name);
		}
		if (children != null) {
			for (EventNode child : children) {
				if (child.hasEventNamed(name)) return true;
			}	
		}
		return false;
	}
	/**
	 * Searches direct children only, not subfolders, and returns the first event name match
	 * ignoring case.
	 */
	public EventNode findEventByName(String name) {
		for (EventNode child : children) {
			if (child.folder) continue;
			if (child.getEvent().getName().equalsIgnoreCase(name)) {
				return child;
			}
		}
		return null;
	}
	/**
	 * Casts the argument, so comparing with anything other than an EventNode throws
	 * ClassCastException; sorting a list of nodes therefore follows compareEntries.
	 */
	@Override
	public int compareTo(Object o) {
		return compareEntries((EventNode)o);
	}

}
