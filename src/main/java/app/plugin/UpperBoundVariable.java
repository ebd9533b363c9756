/*
 * Describes an upper-bound plugin variable whose default is kept as a string and saved with id,
 * label and type.
 */
package app.plugin;

import org.json.JSONObject;

public class UpperBoundVariable extends PluginVariable {
    /**
     * Stored as text, so no numeric check is made on the bound; "10" and "abc" are both accepted.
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
        // A JSON object without "default" leaves any earlier default in place rather than
        // resetting it to null.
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
