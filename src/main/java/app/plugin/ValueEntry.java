/*
 * Holds a plugin value as id, type and an untyped value, which handlers such as the choice, color
 * and file handlers overwrite with the user's input. toJson writes the upper-case keys "ID", "VAL"
 * and "TYPE". fromJson also accepts lower-case keys and takes the value from "default" as a last
 * resort, so it can also start from a variable's own JSON.
 */
package app.plugin;

import org.json.JSONObject;

public class ValueEntry {
    private String id;
    private String type;
    /**
     * Whatever the caller or org.json supplies: a String from the UI handlers, or a number,
     * boolean or other JSON type when loaded.
     */
    private Object value;

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("ID", id);
        obj.put("VAL", value);
        obj.put("TYPE", type);
        return obj;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }


    /**
     * The upper-case keys win when both forms are present. The value is searched in the order VAL,
     * value, val, default. For example, {"id":"speed","type":"number","default":3} gives id
     * "speed", type "number" and value 3. Missing keys leave the matching field null.
     */
    public static ValueEntry fromJson(JSONObject o) {
        ValueEntry entry = new ValueEntry();
        if (o.has("ID")) {
            entry.setId( o.getString("ID"));
        } else if (o.has("id")) {
            entry.setId( o.getString("id"));
        }

        if (o.has("VAL")) {
            entry.setValue( o.get("VAL"));
        } else if (o.has("value")) {
            entry.setValue( o.get("value"));
        } else if (o.has("val")) {
            entry.setValue( o.get("val"));
        }else if (o.has("default")) {
            entry.setValue( o.get("default"));
        }

        if (o.has("TYPE")) {
            entry.setType( o.getString("TYPE"));
        } else if (o.has("type")) {
            entry.setType( o.getString("type"));
        }
        return entry;
    }
}
