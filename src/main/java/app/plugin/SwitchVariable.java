/*
 * Describes an on/off plugin variable with a boolean default, shown as "On" or "Off" and stored in
 * JSON as a boolean.
 */
package app.plugin;

import org.json.JSONObject;

public class SwitchVariable extends PluginVariable {
    /**
     * False unless loadJson finds a "default" key or the setter is called, so a new switch reads
     * "Off".
     */
    private boolean defaultValue = false;

    @Override
    public String getDefaultText() {
        return ((defaultValue) ? "On" : "Off");
    }

    public void setDefaultValue(boolean value) {
        defaultValue = value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        // Written as a JSON boolean, not as the "On"/"Off" text, so loadJson can read it back with
        // getBoolean.
        data.put("default", defaultValue);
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
        if (json.has("default")) {
            // A "default" value that org.json cannot read as a boolean makes this call throw,
            // after id, label and type have already been set.
            this.setDefaultValue( json.getBoolean("default")  );
        }

    }


}
