/*
 * Describes a plugin variable whose value is picked from a list of strings, with a string default.
 * toJson and loadJson use the same keys ("id", "label", "type", "default", "valueChoices"), so the
 * output of one can be fed back into the other. loadJson only overwrites fields whose key is
 * present and leaves the rest as they were.
 */
package app.plugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceVariable extends PluginVariable  {
    private String defaultValue;
    /**
     * Kept in insertion order; getValueChoices hands out this same list, so callers can add
     * choices to it directly before calling toJson.
     */
    private ArrayList<String> valueChoices = new ArrayList<>();

    @Override
    public String getDefaultText() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public ArrayList<String> getValueChoices() {
        return valueChoices;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        JSONArray array = new JSONArray();
        for (String st : valueChoices) {
            array.put(st);
        }
        data.put("valueChoices", array);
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
            this.setDefaultValue( json.getString("default")  );
        }
        if (json.has("valueChoices")) {
            // Clearing first makes a loaded array replace the existing choices rather than append
            // to them; an empty array leaves no choices.
            valueChoices.clear();
            JSONArray array = json.getJSONArray("valueChoices");
            for (int i=0; i < array.length(); i++) {
                valueChoices.add(array.getString(i));
            }
        }
    }
}
