/*
 * Builds a tree of folders and leaves; each leaf wraps one StateDef. Adding a leaf through
 * addChild registers its id, display name and default value with the StateSystem singleton, and
 * the children are re-sorted after every add so that folders come before leaves. The tree can be
 * saved to nested JSON and loaded back, searched and changed by state id or by slash-separated
 * folder path, and turned into JavaFX TreeItems, either the folders only or filtered by text.
 * populateGroup and collectStates walk the same tree to export its states to a variable Group or
 * to a flat list.
 */
package app.state;

import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.ValueLookup;
import app.core.model4.ChoiceItem;
import app.core.state.StateDefinition;
import app.core.state.StateSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javafx.scene.control.TreeItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class StateNode implements Comparable
{
    private String              name;
    /**
     * addChild also sets this to true when it creates the first child list, so any node that has
     * children counts as a folder.
     */
    private boolean             folder = false;
    private StateDef            stateDef = null;
    /**
     * Stays null until the first addChild; every method that walks the children checks for null
     * first.
     */
    private ArrayList<StateNode>    children;
    /**
     * No code in this class changes this value, so a leaf always counts as 1.
     */
    private int leafCount = 1;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isFolder()
    {
        return folder;
    }

    public void setFolder(boolean isFolder)
    {
        this.folder = isFolder;
    }

    public StateDef getStateDef()
    {
        return stateDef;
    }

    public void setStateDef(StateDef stateDef)
    {
        this.stateDef = stateDef;
    }

    /**
     * For a folder this counts only direct children, folders included, not the leaves below them;
     * a folder with no children still gives 1. countStates gives the recursive leaf total.
     */
    public int countLeaves()
    {
        if(folder) {
            if(children != null && children.size() > 0) {
                return children.size();
            } else {
                return 1;
            }
        } else {
            return leafCount;
        }
    }

    public void addChild(StateNode child)
    {
        // Creating the list lazily also turns this node into a folder.
        if(children == null) {
            folder = true;
            children = new ArrayList<>();
        }
        children.add(child);
        // Each leaf added here is registered with StateSystem with type 1, whatever type code its
        // StateDef carries.
        if(child != null && child.getStateDef() != null) {
            StateDefinition td = new StateDefinition(child.getStateDef().getStateId(), child.getStateDef().getPrettyName());
            td.type = 1;
            StateSystem.getInstance().addState(td, child.getStateDef().getDefaultValue());
        }
        
        // The sort runs after every add and uses compareToNode, so the list always stays sorted:
        // folders first, then leaves.
        Collections.sort(children);
    }

    public ArrayList<StateNode> getChildren()
    {
        return children;
    }
    
    public String printJson()
    {
        JSONObject json = toJson();
        String result = json.toString();

        // Also prints the JSON to standard error, so each call writes to the console.
        System.err.println(result);

        return result;
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        json.put("name", name);
        json.put("isFolder", folder);

        // A leaf writes its StateDef under "stateObject", so a non-folder node needs a StateDef
        // here; a folder with no child list writes an empty "children" array.
        if(folder) {
            JSONArray jsonChildren = new JSONArray();
            if(children != null) {
                for(StateNode child : children) {
                    jsonChildren.put(child.toJson());
                }
            }
            json.put("children", jsonChildren);
        } else {
            json.put("stateObject", getStateDef().toJson());
        }

        return json;
    }

    public void fromJson(JSONObject json)
    {
        // A missing "name" gives an empty string, and a missing "isFolder" gives false.
        name = json.optString("name");
        folder = json.optBoolean("isFolder", false);


        // "stateObject" is checked first, so an entry that has both keys is loaded as a leaf and
        // its "children" are ignored.
        if(json.has("stateObject")) {
            stateDef = StateDef.fromJson(json.getJSONObject("stateObject").toString());
            StateDefinition td = new StateDefinition(stateDef.getStateId(), stateDef.getPrettyName());
            td.type = 1;
            StateSystem.getInstance().addState(td, stateDef.getDefaultValue());
        } else if(json.has("children")) {
            JSONArray jsonChildren = json.getJSONArray("children");
            for(int i = 0; i < jsonChildren.length(); i++) {
                StateNode child = new StateNode();
                child.fromJson(jsonChildren.getJSONObject(i));
                // Each child is fully loaded before it is attached, so addChild sees its StateDef,
                // registers it and sorts it into place.
                addChild(child);
            }
        }
    }

    /**
     * Searches depth-first for the first leaf whose id matches, ignoring case; it updates that
     * StateDef in place and returns it, or returns null when no leaf matches. A leaf that does not
     * match stops the search in that branch.
     */
    public StateDef updateState(String stateID, String name, String defaultValue, ChoiceItem type)
    {
        StateDef result = null;
        
        if(getStateDef() != null) {
            if(getStateDef().getStateId().equalsIgnoreCase(stateID)) {
                StateDef target = getStateDef();
                target.setPrettyName(name);
                target.setDefaultValue(defaultValue);
                // The freeform ChoiceItem from toTypeOption carries id -1, so choosing it resets
                // the type to its unset value.
                target.setType(type.getId());
                result = target;
            }
        } else {
            if(children != null) {
                for(StateNode child : this.children) {
                    StateDef tmp = child.updateState(stateID, name, defaultValue, type);
                    if(tmp != null) {
                        result = tmp;
                        break;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Uses the same first-match, depth-first search as updateState, but changes only the color.
     */
    public StateDef updateColor(String stateID, String color)
    {
        StateDef result = null;
        
        if(getStateDef() != null) {
            if(getStateDef().getStateId().equalsIgnoreCase(stateID)) {
                StateDef target = getStateDef();
                target.setColor(color);
                result = target;
            }
        } else {
            if(children != null) {
                for(StateNode child : this.children) {
                    StateDef tmp = child.updateColor(stateID, color);
                    if(tmp != null) {
                        result = tmp;
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Creates a leaf whose node name and pretty name are both the given name; addChild then
     * registers it with StateSystem and sorts it into place.
     */
    public StateDef addState(String stateId, String name, String defaultValue, ChoiceItem type)
    {
        StateNode node = new StateNode();

        node.name = name;
        node.setStateDef(new StateDef(stateId, name, defaultValue));
        node.getStateDef().setType(type.getId());

        addChild(node);

        return node.getStateDef();
    }
    
    /**
     * The type is not set here, so the new def keeps type -1 and shows as freeform.
     */
    public StateDef addStateWithColor(String stateId, String name, String defaultValue, String color)
    {
        StateNode node = new StateNode();

        node.name = name;
        node.setStateDef(new StateDef(stateId, name, defaultValue));
        node.getStateDef().setColor(color);

        addChild(node);

        return node.getStateDef();
    }
    
    public StateDef addStateWithColorAndType(String stateId, String name, String defaultValue, String color, ChoiceItem type)
    {
        StateNode node = new StateNode();

        node.name = name;
        node.setStateDef(new StateDef(stateId, name, defaultValue));
        node.getStateDef().setType(type.getId());
        node.getStateDef().setColor(color);

        addChild(node);

        return node.getStateDef();
    }
    
    /**
     * Removes the first leaf with a matching id, searching each folder before moving on to the
     * next sibling, and returns whether one was removed. Only the tree changes; no StateSystem
     * call is made here.
     */
    public boolean removeState(String stateId)
    {
        boolean result = false;
        
        if(children != null) {
            for(Iterator<StateNode> it = children.iterator(); it.hasNext();) {
                StateNode child = it.next();
                if(child.isFolder()) {
                    boolean tmp = child.removeState(stateId);
                    if(tmp) {
                        result = tmp;
                        break;
                    }
                } else {
                    if(child.getStateDef().getStateId().equalsIgnoreCase(stateId)) {
                        // Removing through the iterator lets the list change during the loop
                        // without throwing ConcurrentModificationException.
                        it.remove();
                        result = true;
                        break;
                    }
                }
            }
        }
        
        return result;
    }

    public StateNode addFolder(String name)
    {
        StateNode newNode = new StateNode();

        newNode.name = name;
        newNode.setFolder(true);

        addChild(newNode);

        return newNode;
    }

    /**
     * Walks a slash-separated path such as "/a/b" through folder children, matching names while
     * ignoring case; returns null for a blank path, a node with no children, or any segment that
     * is missing or is not a folder.
     */
    public StateNode findFolder(String path)
    {
        StateNode node = null;
        if(path == null || path.isBlank()) return null;
        if(getChildren() == null) return null;

        // the first segment runs up to the next '/' after the leading character
        int firstSlash = path.substring(1).indexOf("/");
        if(firstSlash > -1) {
            // Example for "/a/b": path.substring(1) is "a/b", firstSlash is 1, path.substring(0,
            // 2) is "/a", and removing the slashes gives "a"; without a leading slash, "a/b" also
            // gives "a".
            String firstName = path.substring(0, firstSlash + 1).replace("/", "");
            for(StateNode child : getChildren()) {
                if(child.getName().equalsIgnoreCase(firstName) && child.isFolder()) {
                    // The remainder keeps its leading slash, so "/a/b" recurses with "/b".
                    String nextPath = path.substring(firstSlash + 1);
                    node = child.findFolder(nextPath);
                    break;
                }
            }
        } else {
            for(StateNode child : getChildren()) {
                // Last segment: all slashes are stripped, so "/b" and "b" both match a folder
                // named "b".
                if(child.getName().equalsIgnoreCase(path.replace("/", "")) && child.isFolder()) {
                    node = child;
                    break;
                }
            }
        }

        return node;
    }

    @Override
    public int compareTo(Object o) {
        return compareToNode((StateNode)o);
    }
    
    /**
     * Boolean false sorts before true, so a folder (whose negated flag is false) comes before a
     * leaf; within each kind, folders sort by node name and leaves by pretty name, both ignoring
     * case.
     */
    public int compareToNode(StateNode other)
    {
        int result = 0;
        
        result = Boolean.valueOf(!this.isFolder()).compareTo(Boolean.valueOf(!other.isFolder()));
        
        if(result == 0) {
            if(this.isFolder()) {
                result = this.getName().compareToIgnoreCase(other.getName());
            } else {
                result = this.getStateDef().getPrettyName().compareToIgnoreCase(other.getStateDef().getPrettyName());
            }
        }
        
        return result;
    }
    
    /**
     * Recursive, case-insensitive check by state id, not by display name.
     */
    public boolean hasState(String name)
    {
        if(getStateDef() != null) {
            return getStateDef().getStateId().equalsIgnoreCase(name);
        } else {
            if(children != null) {
                for(StateNode child : children) {
                    if(child.hasState(name)) {
                        return true;
                    }
                }
                return false;
            } else {
                return false;
            }
        }
    }
    
    public StateDef findState(String name)
    {
        if(getStateDef() != null) {
            if(getStateDef().getStateId().equalsIgnoreCase(name)) {
                return getStateDef();
            }
        } else {
            if(children != null) {
                for(StateNode child : children) {
                    StateDef result = child.findState(name);
                    if(result != null) return result;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Uses the same path split as findFolder and removes only a folder, not a leaf; a path that
     * matches nothing leaves the tree unchanged.
     */
    public void removeByPath(String path)
    {
        if(path == null || path.isBlank()) return;

        int firstSlash = path.substring(1).indexOf("/");
        if(firstSlash > -1) {
            String firstName = path.substring(0, firstSlash + 1).replace("/", "");
            for(StateNode child : getChildren()) {
                if(child.getName().equalsIgnoreCase(firstName) && child.isFolder()) {
                    String nextPath = path.substring(firstSlash + 1);
                    child.removeByPath(nextPath);
                    break;
                }
            }
        } else {
            for(Iterator<StateNode> it = getChildren().iterator(); it.hasNext();) {
                StateNode child = it.next();
                // Drops the first character of the final segment, so "/b" matches folder "b"; the
                // leading slash is needed here, unlike in findFolder.
                if(child.isFolder() && child.getName().trim().equalsIgnoreCase(path.substring(1).trim())) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /**
     * Returns items for this node's child folders only, each one expanded, with its subfolders
     * nested inside it; leaves never appear.
     */
    public ArrayList<TreeItem<StateNode>> toTreeItems()
    {
        ArrayList<TreeItem<StateNode>> result = new ArrayList<>();
        
        if(isFolder() && children != null) {
            for(StateNode child : children) {
                if(child.isFolder()) {
                    TreeItem ti = new TreeItem(child);
                    ti.setExpanded(true);
                    ArrayList<TreeItem<StateNode>> subItems = child.toTreeItems();
                    if(subItems.size() > 0) {
                        ti.getChildren().addAll(subItems);
                    }
                    result.add(ti);
                }
            }
        }
        
        return result;
    }

    /**
     * Looks only at direct children and removes the first one that matchesNode accepts.
     */
    public void removeChild(StateNode node)
    {
        if(children != null) {
            for(Iterator<StateNode> it = children.iterator(); it.hasNext();) {
                StateNode child = it.next();
                if(child.matchesNode(node)) {
                    it.remove();
                    break;
                }
            }
        }
    }
    
    /**
     * Folders match on name alone; leaves match only when both id and pretty name are equal,
     * ignoring case. A folder and a leaf never match.
     */
    private boolean matchesNode(StateNode other)
    {
        if(isFolder()) {
            if(other.isFolder() && isFolder()) {
                if(other.getName().equalsIgnoreCase(getName())) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            if(stateDef == null) return false;
            if(other.getStateDef() == null) return false;
            if(other.isFolder() != isFolder()) return false;
            if(!getStateDef().getStateId().equalsIgnoreCase(other.getStateDef().getStateId())) return false;
            if(!getStateDef().getPrettyName().equalsIgnoreCase(other.getStateDef().getPrettyName())) return false;

            return true;
        }
    }

    /**
     * Mirrors the tree into the group: each folder becomes a named subgroup, filled recursively,
     * and each leaf becomes a dynamic variable item.
     */
    public void populateGroup(Group group)
    {
        if(children != null) {
            for(StateNode child : children) {
                if(child.isFolder()) {
                    Group nextGroup = new Group(child.getName());
                    child.populateGroup(nextGroup);
                    group.addSubgroup(nextGroup);
                } else {
                    // The same "${value:<id>}" token is used both as the item's token and as the
                    // key for its ValueLookup formatter.
                    String token = "${value:" + child.getStateDef().getStateId() + "}";
                    group.addItem(new DynamicVariableBuilder()
                        .withId(child.getStateDef().getStateId())
                        .withLabel(child.getStateDef().getPrettyName())
                        .withToken(token)
                        .withFormatter(new ValueLookup(token,child.getStateDef().getStateId()))
                        .build());
                }
            }
        }
    }

    /**
     * Builds TreeItems for the leaves whose pretty name contains the filter, along with the
     * folders that lead to them. addAll forces every descendant to be included.
     */
    public ArrayList<TreeItem<StateNode>> filterTree(String filter, boolean addAll)
    {
        ArrayList<TreeItem<StateNode>> result = new ArrayList<>();
        
        if(children != null) {
            for(StateNode child : children) {
                if(child.isFolder()) {
                    TreeItem<StateNode> ti = new TreeItem(child);
                    boolean childAddAll = false;
                    // Only the name is lowercased, so the filter must already be lowercase to
                    // match. Once a folder's name matches, addAll is passed down, and the whole
                    // subtree is shown; with filter "temp", folder "Temperature" shows all of its
                    // leaves.
                    if(child.getName().toLowerCase().contains(filter) || filter.isBlank() || addAll) {
                        childAddAll = true;
                    }
                    ArrayList<TreeItem<StateNode>> subTree = child.filterTree(filter, childAddAll);
                    // A folder is added only if something under it survived the filter, so even a
                    // matching empty folder is left out.
                    if(subTree.size() > 0) {
                        ti.getChildren().addAll(subTree);
                        result.add(ti);
                    }
                    
                } else {
                    if(child.getStateDef().getPrettyName().toLowerCase().contains(filter) || filter.isBlank() || addAll) {
                        result.add(new TreeItem<>(child));
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Counts leaves through every level of folders; an empty folder adds nothing.
     */
    public int countStates()
    {
        int result = 0;
        
        if(children != null) {
            for(StateNode child : children) {
                if(child.isFolder()) {
                    result += child.countStates();
                } else {
                    result++;
                }
            }
        }
        return result;
    }
    
    /**
     * Gathers the StateDefs depth-first in sorted child order, so each folder's leaves appear
     * right where that folder sits among its siblings.
     */
    public ArrayList<StateDef> collectStates()
    {
        ArrayList<StateDef> result = new ArrayList<>();
        
        if(children != null) {
            for(StateNode child : children) {
                if(child.isFolder()) {
                    result.addAll(child.collectStates());
                } else {
                    result.add(child.getStateDef());
                }
            }
        }
        
        return result;
    }
}
