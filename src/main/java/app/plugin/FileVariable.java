/*
 * Describes a file-typed plugin variable with a string default and a list of allowed extensions.
 * toJson writes id, label, type, default and an "extensions" array, and loadJson reads the same
 * keys back, changing only the fields that are present. PluginActionFileChooserHandler reads the
 * extension list to build the filter for its open dialog.
 */
package app.plugin;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileVariable extends PluginVariable {
    private String defaultValue;
    /**
     * Entries are passed as patterns to a JavaFX FileChooser.ExtensionFilter, so they take forms
     * such as "*.txt"; when the list is empty, the chooser falls back to an "All files" filter.
     */
    private ArrayList<String> extensions = new ArrayList<>();

    @Override
    public String getDefaultText() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public ArrayList<String> getExtensions() {
        return extensions;
    }

    @Override
    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        data.put("id", this.getId() );
        data.put("label", this.getLabel() );
        data.put("type", this.getType() );
        data.put("default", defaultValue);
        JSONArray array = new JSONArray();
        for (String st : extensions) {
            array.put(st);
        }
        data.put("extensions", array);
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
        if (json.has("extensions")) {
            // Cleared first, so a loaded "extensions" array replaces the old list instead of
            // adding to it.
            extensions.clear();
            JSONArray array = json.getJSONArray("extensions");
            for (int i=0; i < array.length(); i++) {
                extensions.add(array.getString(i));
            }
        }
    }
}
