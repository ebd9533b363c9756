package app.resource.tree;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A scene entry parsed from JSON, holding an id, resource id, type, name and its child scene
 * items.
 */
public class ResourceNode {

    private String id;
    private String resourceId;
    private String type;
    private String name;
    private ArrayList<SceneItem> nodes = new ArrayList();



    /**
     * Each key is read only when present, so absent keys leave the field null. Nested "nodes"
     * entries are parsed into SceneItem children in array order.
     */
    public static ResourceNode fromJson(JSONObject jsonObject) {
        ResourceNode resourceNode = new ResourceNode();
        if (jsonObject.has("resourceId")) {
            resourceNode.setResourceId(jsonObject.getString("resourceId"));
        }
        if (jsonObject.has("_type")) {
            resourceNode.setType(jsonObject.getString("_type"));
        }
        if (jsonObject.has("name")) {
            resourceNode.setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("id")) {
            resourceNode.setId(jsonObject.getString("id"));
        }
        if (jsonObject.has("nodes")) {
            JSONArray array = jsonObject.getJSONArray("nodes");
            for (int i = 0; i < array.length(); i++) {
                resourceNode.addNode(SceneItem.fromJson(array.getJSONObject(i)));
            }
        }
        return resourceNode;
    }

    /**
     * Only the four scalar fields are written; child nodes are not serialized, so
     * fromJson(toJson()) yields a node with no children.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put("resourceId", resourceId);
        result.put("_type", type);
        result.put("name", name);
        result.put("id", id);

        return result;
    }

    @Override
    public String toString() {
        // Returns null when no name was parsed.
        return name;
    }


    private void addNode(SceneItem item) {
        nodes.add(item);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<SceneItem> getNodes() {
        return nodes;
    }

    /**
     * Reads the upper-case key set (FULL_RESOURCE_ID, NAME, ID) instead of the keys fromJson uses.
     * Type and children stay unset.
     */
    public static ResourceNode fromJsonString(String selectedScene) {
        JSONObject json = new JSONObject(selectedScene);
        ResourceNode resourceNode = new ResourceNode();
        if (json.has("FULL_RESOURCE_ID")) {
            resourceNode.setResourceId(json.getString("FULL_RESOURCE_ID"));
        }
        if (json.has("NAME")) {
            resourceNode.setName(json.getString("NAME"));
        }
        if (json.has("ID")) {
            resourceNode.setId(json.getString("ID"));
        }

        return resourceNode;
    }

    /**
     * Finds a child node by name; a " (Horizontal)" or " (Vertical)" suffix
     * restricts the match to nodes of that display.
     */
    public SceneItem findChild(String name) {
        for (SceneItem node : nodes) {
            // For example "Main (Horizontal)" matches a node named "main" whose display is
            // "horizontal". A node with a null display never matches a suffixed name.
            if (name.endsWith(" (Horizontal)")) {
                if (node.getName().equalsIgnoreCase(name.replace(" (Horizontal)", "")) && node.getDisplay() != null && node.getDisplay().equalsIgnoreCase("horizontal")) {
                    return node;
                }
            } else if (name.endsWith(" (Vertical)")) {
                if (node.getName().equalsIgnoreCase(name.replace(" (Vertical)", "")) && node.getDisplay() != null && node.getDisplay().equalsIgnoreCase("vertical")) {
                    return node;
                }
            } else {
                // Without a suffix the name alone decides, so the first node with that name wins
                // whatever its display. A null name, or a child with a null name, throws here.
                if (node.getName().equalsIgnoreCase(name)) {
                    return node;
                }
            }
        }
        return null;
    }
}
