/*
 * Describes a folder-typed plugin variable that carries a string default and round-trips id,
 * label, type and default through JSON.
 */
package app.plugin;

import org.json.JSONObject;

public class FolderVariable extends PluginVariable {
    /**
     * Starts as null; after loading, it changes only when the JSON has a "default" key.
     */
    private String defaultValue;

    @Override
    public String getDefaultText() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        data.put("default", defaultValue);
        return data;
    }

    @Override
    public void loadJson(String jsonSt) {
        // Each key is optional, so partial JSON updates only the matching fields and keeps the
        // earlier values of the rest.
        JSONObject json = new JSONObject(jsonSt);
        if (json.has("id")) {
            this.setId(json.getString("id") );
        }
        if (json.has("label")) {
            this.setLabel(json.getString("label") );
        }
        if (json.has("type")) {
            this.setType(json.getString("type") );
        }
        if (json.has("default")) {
            this.setDefaultValue( json.getString("default")  );
        }

    }


}
