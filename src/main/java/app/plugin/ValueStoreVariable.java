/*
 * Describes a plugin variable with no default: it keeps only id, label and type, and reports an
 * empty default text.
 */
package app.plugin;

import org.json.JSONObject;

public class ValueStoreVariable extends PluginVariable {

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        return data;
    }

    @Override
    public void loadJson(String jsonSt) {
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
    }

    @Override
    public String getDefaultText() {
        // Returns an empty string rather than null, so callers that show default text need no null
        // check for this type.
        return "";
    }
}
