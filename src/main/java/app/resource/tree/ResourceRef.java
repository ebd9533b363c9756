/*
 * Holds a resource's id and name, read from JSON and written back under the keys id and name.
 * fromJson leaves a field null when its key is absent, and toString shows the name.
 */
package app.resource.tree;

import org.json.JSONObject;

public class ResourceRef {
    private String id;
    private String name;

    public static ResourceRef fromJson(JSONObject jsonObject) {
        ResourceRef resourceRef = new ResourceRef();
        if (jsonObject.has("name")) {
            resourceRef.setName(jsonObject.getString("name"));
        }
        if (jsonObject.has("id")) {
            resourceRef.setId(jsonObject.getString("id"));
        }
        return resourceRef;
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put("name", name);
        // A null field is left out of the result, since org.json's put with a null value removes
        // the key.
        result.put("id", id);
        return result;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

}
