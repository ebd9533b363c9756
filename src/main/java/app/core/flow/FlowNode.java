package app.core.flow;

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
 * A node of the flows tree: either a folder holding child nodes or a leaf holding one Flow.
 * Folder paths are slash separated names, as "/a/b" or "a/b".
 */
public class FlowNode implements Comparable<FlowNode> {
	private String name;
	private boolean folder = false;
	private Flow flowObject = null;
	private ArrayList<FlowNode> children;

	/**
	 * A flow's node goes by its flow's name, which the flow editor renames.
	 */
	public String getName() {
		return flowObject != null ? flowObject.getName() : name;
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

	public Flow getFlowObject() {
		return flowObject;
	}

	public void setFlowObject(Flow flowObject) {
		this.flowObject = flowObject;
	}

	/**
	 * The first child turns this node into a folder.
	 */
	public void addChild(FlowNode child) {
		if (children == null) {
			setFolder(true);
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public ArrayList<FlowNode> getChildren() {
		return children;
	}

	public FlowNode addFolder(String name) {
		FlowNode node = new FlowNode();
		node.name = name;
		node.setFolder(true);
		addChild(node);
		return node;
	}

	/**
	 * Removes the child that is the same folder (by name) or the same flow (by id and name).
	 */
	public void removeChild(FlowNode node) {
		if (children != null) {
			Iterator<FlowNode> it = children.iterator();
			while (it.hasNext()) {
				if (it.next().isSameAs(node)) {
					it.remove();
					return;
				}
			}
		}
	}

	private boolean isSameAs(FlowNode node) {
		if (isFolder()) {
			return node.isFolder() && node.getName().equalsIgnoreCase(getName());
		}
		if (flowObject == null || node.getFlowObject() == null) return false;
		return !node.isFolder() && flowObject.getId() == node.getFlowObject().getId()
				&& flowObject.getName().equalsIgnoreCase(node.getFlowObject().getName());
	}

	/**
	 * Returns the folder at the path below this node, names compared ignoring case, or null.
	 */
	public FlowNode findFolder(String path) {
		if (path == null || path.isBlank() || children == null) return null;
		int n = path.substring(1).indexOf("/");
		String first = (n > -1 ? path.substring(0, n + 1) : path).replace("/", "");
		for (FlowNode entry : children) {
			if (entry.isFolder() && entry.getName().equalsIgnoreCase(first)) {
				return n > -1 ? entry.findFolder(path.substring(n + 1)) : entry;
			}
		}
		return null;
	}

	/**
	 * Removes the folder at the path below this node, with all it holds.
	 */
	public void removeFolder(String path) {
		if (path == null || path.isBlank() || children == null) return;
		int n = path.substring(1).indexOf("/");
		if (n > -1) {
			FlowNode parent = findFolder(path.substring(0, n + 1));
			if (parent != null) parent.removeFolder(path.substring(n + 1));
			return;
		}
		Iterator<FlowNode> it = children.iterator();
		while (it.hasNext()) {
			FlowNode entry = it.next();
			if (entry.isFolder() && entry.getName().trim().equalsIgnoreCase(path.replace("/", "").trim())) {
				it.remove();
				return;
			}
		}
	}

	/**
	 * Removes the first folder with that name found anywhere below this node.
	 */
	public boolean removeByName(String name) {
		if (children != null) {
			Iterator<FlowNode> it = children.iterator();
			while (it.hasNext()) {
				FlowNode entry = it.next();
				if (entry.isFolder()) {
					if (entry.getName().equalsIgnoreCase(name)) {
						it.remove();
						return true;
					}
					if (entry.removeByName(name)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Removes the first flow with that id found anywhere below this node.
	 */
	public boolean removeById(int id) {
		if (children != null) {
			Iterator<FlowNode> it = children.iterator();
			while (it.hasNext()) {
				FlowNode entry = it.next();
				if (entry.isFolder()) {
					if (entry.removeById(id)) return true;
				} else if (entry.getFlowObject() != null && entry.getFlowObject().getId() == id) {
					it.remove();
					return true;
				}
			}
		}
		return false;
	}

	public Flow findFlowObjectById(int id) {
		for (Flow flow : collectFlowObjects()) {
			if (flow.getId() == id) return flow;
		}
		return null;
	}

	public Flow findFlowObjectByName(String name) {
		for (Flow flow : collectFlowObjects()) {
			if (flow.getName() != null && flow.getName().equalsIgnoreCase(name)) return flow;
		}
		return null;
	}

	public boolean containsFlowObjectId(int id) {
		return findFlowObjectById(id) != null;
	}

	public boolean containsFlowObjectName(String name) {
		return findFlowObjectByName(name) != null;
	}

	public int countFlowObjects() {
		return collectFlowObjects().size();
	}

	private ArrayList<Flow> collectFlowObjects() {
		ArrayList<Flow> flows = new ArrayList<>();
		if (flowObject != null) flows.add(flowObject);
		if (children != null) {
			for (FlowNode entry : children) {
				flows.addAll(entry.collectFlowObjects());
			}
		}
		return flows;
	}

	/**
	 * The entries of every flow below this node that use the state.
	 */
	public ArrayList<EventData> collectMatches(StateDef state) {
		ArrayList<EventData> entries = new ArrayList<>();
		for (Flow flow : collectFlowObjects()) {
			entries.addAll(flow.getEntries(state));
		}
		return entries;
	}

	/**
	 * The entries of every flow below this node that run the given flow.
	 */
	public ArrayList<EventData> collectMatchesFor(Flow parent) {
		ArrayList<EventData> entries = new ArrayList<>();
		for (Flow flow : collectFlowObjects()) {
			entries.addAll(flow.getEntries(parent));
		}
		return entries;
	}

	/**
	 * Tree items for the children whose name contains the lower case filter; a folder is kept when
	 * something under it is kept, and a matching folder keeps all it holds.
	 */
	public ArrayList<TreeItem<FlowNode>> filterTree(String filter, boolean keepAll) {
		ArrayList<TreeItem<FlowNode>> items = new ArrayList<>();
		if (children != null) {
			for (FlowNode entry : children) {
				boolean match = keepAll || filter.isBlank() || entry.getName().toLowerCase().contains(filter);
				if (entry.isFolder()) {
					TreeItem<FlowNode> item = new TreeItem<>(entry);
					ArrayList<TreeItem<FlowNode>> sub = entry.filterTree(filter, match);
					if (sub.size() > 0) {
						item.getChildren().addAll(sub);
						items.add(item);
					}
				} else if (match) {
					items.add(new TreeItem<>(entry));
				}
			}
		}
		return items;
	}

	/**
	 * Expanded tree items for the folders below this node, without the flows.
	 */
	public ArrayList<TreeItem<FlowNode>> createTreeItems() {
		ArrayList<TreeItem<FlowNode>> items = new ArrayList<>();
		if (children != null) {
			for (FlowNode entry : children) {
				if (entry.isFolder()) {
					TreeItem<FlowNode> item = new TreeItem<>(entry);
					item.setExpanded(true);
					item.getChildren().addAll(entry.createTreeItems());
					items.add(item);
				}
			}
		}
		return items;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("isFolder", folder);
		if (folder) {
			JSONArray a = new JSONArray();
			if (children != null) {
				for (FlowNode entry : children) {
					a.put(entry.toJson());
				}
			}
			json.put("children", a);
		} else if (flowObject != null) {
			json.put("flowObject", flowObject.toJson());
		}
		return json;
	}

	public String toJsonString() {
		return toJson().toString();
	}

	/**
	 * Children read from the JSON are added to those the node already holds.
	 */
	public void fromJson(JSONObject json) {
		name = json.optString("name");
		folder = json.optBoolean("isFolder", false);
		if (json.has("flowObject")) {
			flowObject = Flow.fromJson(json.getJSONObject("flowObject"));
		} else if (json.has("children")) {
			JSONArray array = json.getJSONArray("children");
			for (int i = 0; i < array.length(); i++) {
				if (array.isNull(i)) {
					Logger.getInstance().logError("Flows", "Found a NULL child in " + name);
				} else {
					FlowNode child = new FlowNode();
					child.fromJson(array.getJSONObject(i));
					addChild(child);
				}
			}
		}
	}

	/**
	 * Folders first, then by name ignoring case.
	 */
	@Override
	public int compareTo(FlowNode o) {
		int n = Boolean.compare(!isFolder(), !o.isFolder());
		if (n == 0) {
			return String.valueOf(getName()).compareToIgnoreCase(String.valueOf(o.getName()));
		}
		return n;
	}
}
