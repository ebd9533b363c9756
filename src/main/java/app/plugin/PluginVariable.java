/*
 * Base type for plugin variables: it holds label, id and type, and each subclass serialises its
 * own default and extras with toJson and loadJson. parse is the factory. It maps the JSON "type"
 * string to a subclass, lets that subclass load the whole object, then reapplies label and id from
 * the object. It returns null when the type is missing or unknown, or when no id is given.
 */
package app.plugin;

import app.core.log.Logger;

import org.json.JSONObject;

public abstract class PluginVariable {
    private String label;
    private String id;
    private String type;

    /**
     * Subclasses write "id", "label", "type" and usually "default", which ValueEntry.fromJson can
     * read back.
     */
    abstract public JSONObject toJson();
    abstract public void loadJson(String jsonSt);
    /**
     * Gives the default as display text, for example "On"/"Off" for switches or "5.0" for numbers.
     */
    abstract public String getDefaultText();

    public static PluginVariable parse(JSONObject object) {
        if (object.has("type")) {
            PluginVariable variable = null;
            String varType = object.getString("type");
            // Matching is case-sensitive, so "Number" falls to default and yields null. That
            // branch logs nothing, unlike a missing type or id.
            switch (varType) {
                case "choice":
                    variable = new ChoiceVariable();
                    break;
                case "text":
                    variable = new TextVariable();
                    break;
                case "number":
                    variable = new NumberVariable();
                    break;
                case "upperBound":
                    variable = new UpperBoundVariable();
                    break;
                case "lowerBound":
                    variable = new LowerBoundVariable();
                    break;
                case "switch":
                    variable = new SwitchVariable();
                    break;
                case "valueStore":
                    variable = new ValueStoreVariable();
                    break;
                case "file":
                    variable = new FileVariable();
                    break;
                case "folder":
                    variable = new FolderVariable();
                    break;
                case "color":
                    variable = new ColorVariable();
                    break;
                default:
                    return null;
            }
            // The object is passed as text, so each subclass parses its own copy and cannot change
            // the caller's object.
            variable.loadJson(object.toString());
            if (object.has("label")) {
                variable.setLabel(object.getString("label"));
            }
            // The id check comes after loading, so a variable without an id is built and then
            // thrown away. For example, {"type":"number","id":"speed","default":3} yields a
            // NumberVariable with id "speed" and default 3.0.
            if (object.has("id")) {
                variable.setId(object.getString("id"));
            } else {
                Logger.getInstance().logError("Plugin System", "Missing Variable Data: needs an id, \"id\":\"idtext\" ");
                return null;
            }
            return variable;
        }
        Logger.getInstance().logError("Plugin System", "Missing Variable Data: this data object does not have a type and cannot be parsed.");
        return null;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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
}
